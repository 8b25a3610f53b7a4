/*
 * OkHttp callback that stores a successful response body in OnlineDicData.exp, has the native
 * library process that data, and reports the outcome to an OnlineDicCallback on the UI thread
 * through the activity. onFailure does nothing, so the callback never hears about network errors.
 * Nothing is reported when exp is empty after the response, or when reading the body throws.
 */
package dict.lookup.network;

import android.app.Activity;
import android.text.TextUtils;

import app.dict.download.DictLookup;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.Request;

import com.altatro.dict.OnlineDicData;
import com.altatro.dict.util.JniApi;

import java.io.IOException;

public class OnlineExplainHandler extends HttpCallback {

    public OnlineDicData dicData;
    public Activity activity;
    public DictLookup.OnlineDicCallback callback;

    public OnlineExplainHandler(Activity activity, OnlineDicData dicData, DictLookup.OnlineDicCallback callback) {
        super();
        this.dicData = dicData;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onFailure(Request request, IOException e) {

    }

    @Override
    public void onResponse(Response response) {
        try {
            // exp is replaced only when the response is non-null and isSuccessful() is true. Otherwise the
            // earlier exp is kept and is still processed if non-empty.
            if (response != null && response.isSuccessful()) {
                dicData.exp = response.body().string();
            }
            if (!TextUtils.isEmpty(dicData.exp)) {
                // Native processing runs on the OkHttp callback thread, before anything is posted.
                // The UI runnable only reads the captured flag and the shared dicData object.
                final boolean success = JniApi.processOlnExplain(JniApi.ptr_DicLib(), dicData);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        callback.onResult(success, dicData);
                    }
                });
            }
        } catch (IOException e) {
            // The exception is only printed, and the callback is not called for this response.
            e.printStackTrace();
        }
    }
}
