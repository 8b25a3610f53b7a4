/*
 * OkHttp callback for one online explanation request, created by DictLookup.fetchExplain. A
 * response body is parsed as JSON. A nonzero pageResult has the native library render the JSON,
 * and any other case renders from the local library; the result then goes to the ExplainCallback.
 * Network failures and unreadable bodies go to loadLocalExplain, which renders locally and reports
 * success unless the native output is the online-only marker, in which case it reports an error
 * page.
 */
package dict.lookup.network;

import android.app.Activity;
import android.text.TextUtils;

import app.dict.download.AppConstants;
import app.dict.download.DictLookup;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.Request;

import com.altatro.dict.DBIndex;
import com.altatro.dict.model.HtmlExplain;
import com.altatro.dict.util.JniApi;

import java.io.IOException;

import org.json.JSONObject;

public class ExplainFetcher extends HttpCallback {
    public DBIndex index;
    public DictLookup.ExplainCallback callback;
    public int lookupMode;
    public int[] vc;

    public ExplainFetcher(Activity context, DBIndex index, int lookupMode, int[] vc,
                          DictLookup.ExplainCallback callback) {
        super();
        this.index = index;
        this.lookupMode = lookupMode;
        this.callback = callback;
        this.vc = vc;
    }

    /**
     * When nothing throws, the result ends with statusCode 1, either from the JSON branch or from
     * the local render at the end. Example: {"word":"go","pageResult":0} skips the JSON branch, so
     * the local render is used. A missing key throws JSONException, which is swallowed, and
     * onResponse then takes the local path unless statusCode already reads 1.
     */
    private static HtmlExplain parseExplain(DBIndex index,
                                                   String jsonStr, int lookupMode, int[] vc) {
        HtmlExplain explain = new HtmlExplain();
        try {
            if (!TextUtils.isEmpty(jsonStr)) {

                JSONObject json = new JSONObject(jsonStr);
                explain.word = json.getString("word");
                int pageResult = json.getInt("pageResult");
                if (pageResult != 0) {
                    explain.statusCode = 1;
                    // For a cg index, a different native renderer is used that takes only the JSON
                    // and the word, with no library pointers or index.
                    if (index.isCg()) {
                        explain.html = JniApi.getCGExplainJson(
                                jsonStr,
                                explain.word, JniApi.isCht, false);
                    } else
                        explain.html = JniApi.getHTMLExplainJson(
                                JniApi.ptr_DicLib(), JniApi.ptr_cg(), index,
                                jsonStr, explain.expSection, explain.olnData,
                                JniApi.isCht, lookupMode, vc);
                }
            }

            if (explain.statusCode != 1) {
                explain.html = JniApi.getHTMLExplain(JniApi.ptr_DicLib(),
                        JniApi.ptr_cg(), index, explain.expSection,
                        explain.olnData, JniApi.isCht, lookupMode, vc);
                explain.statusCode = 1;
            }
        } catch (Exception e) {
        }
        return explain;
    }

    @Override
    public void onResponse(Response response) {
        try {
            // If reading the body throws, the local explanation is loaded, as on a failed request.
            String body = response.body().string();
            HtmlExplain explain = parseExplain(index,
                    body, lookupMode, vc);
            if (explain.statusCode == 1) {
                this.callback.onResult(true, index, explain);
            } else {
                loadLocalExplain(false);
            }
        } catch (IOException e) {
            loadLocalExplain(false);
        }
    }

    @Override
    public void onFailure(Request request, IOException e) {
        loadLocalExplain(false);
    }

    /**
     * The local render passes null where parseExplain passes this.vc. The callback is checked only
     * after rendering, so the native call runs even when the callback is null. statusCode -1 marks
     * the error result. The centred error page is used when the main database is missing, and the
     * top-aligned page otherwise.
     */
    public void loadLocalExplain(boolean isFallback) {
        if (isFallback)
            DictLookup.fallbackCount++;
        HtmlExplain local = new HtmlExplain();

        local.html = JniApi.getHTMLExplain(JniApi.ptr_DicLib(),
                JniApi.ptr_cg(), index, local.expSection, local.olnData,
                JniApi.isCht, lookupMode, null);

        // the native library returns this marker when only an online explanation exists
        boolean hasLocalExplain = (!local.html.equals("<!--online-->"));
        if (this.callback == null)
            return;

        if (hasLocalExplain) {
            this.callback.onResult(true, index, local);
        } else {
            local.statusCode = -1;

            if (DictLookup.isMainDbMissing()) {
                local.html = AppConstants.ERROR_PAGE_HTML_CENTER;
            } else {
                local.html = AppConstants.ERROR_PAGE_HTML_TOP;
            }
            this.callback.onResult(false, index, local);
        }
    }
}
