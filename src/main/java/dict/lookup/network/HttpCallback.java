package dict.lookup.network;

import android.content.Context;

import c.f.a.a0;
import c.f.a.y;

import java.io.IOException;

public abstract class HttpCallback {
    public Context context;
    public int retryCount;
    public static final int MAX_ATTEMPTS = 20;

    public HttpCallback() {
        retryCount = 0;
    }

    // 重试
    public boolean isRetryNeeded(a0 response) {
        // Only an exact retryCount of 3 together with a null x() triggers a retry.
        if (retryCount == 3 && response.x() == null) {
            return true;
        }
        return false;
    }

    public boolean hasBody(a0 response) {
        if (response.x() != null) {
            return true;
        }
        return false;
    }

    public abstract void onResponse(a0 response);

    public abstract void onFailure(y ws, final IOException e);
}
