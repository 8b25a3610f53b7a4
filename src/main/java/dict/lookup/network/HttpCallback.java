/*
 * Base class for this package's OkHttp callbacks. It holds a context and a retry counter that
 * starts at zero. Subclasses supply onResponse and onFailure, and they may use the two helpers to
 * check a response's body.
 */
package dict.lookup.network;

import android.content.Context;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public abstract class HttpCallback implements Callback {
    public Context context;
    public int retryCount;
    public static final int MAX_ATTEMPTS = 20;

    public HttpCallback() {
        retryCount = 0;
    }

    // 重试
    public boolean isRetryNeeded(Response response) {
        // Only an exact retryCount of 3 together with a null body() triggers a retry.
        if (retryCount == 3 && response.body() == null) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether body() is non-null. Subclasses can call it before reading the body.
     */
    public boolean hasBody(Response response) {
        if (response.body() != null) {
            return true;
        }
        return false;
    }

    public abstract void onResponse(Response response);

    public abstract void onFailure(Request request, final IOException e);
}
