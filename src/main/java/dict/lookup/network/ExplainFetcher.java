package dict.lookup.network;

import android.app.Activity;
import android.text.TextUtils;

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
    /**
     * Holds the vc array, forwarded unchanged to the native explanation calls.
     */
    public int[] expSectionIds;

    public ExplainFetcher(Activity context, DBIndex index, int lookupMode, int[] vc,
                          DictLookup.ExplainCallback callback) {
        super();
        this.index = index;
        this.lookupMode = lookupMode;
        this.callback = callback;
        this.expSectionIds = vc;
    }

    /**
     * A non-zero pageResult renders the server JSON, via the CG path when index.isCg(). Otherwise,
     * including empty input, the local explanation is built. Any exception, such as a missing
     * "word" key, is swallowed and leaves statusCode unset to 1.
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

            // This covers both the empty input and pageResult 0.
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
    public void onResponse(Response backString) {
        try {
            // If reading the body throws, the local explanation is loaded, as on a failed request.
            String backStr = backString.body().string();
            HtmlExplain explain = parseExplain(index,
                    backStr, lookupMode, expSectionIds);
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
    public void onFailure(Request ws, IOException e) {
        loadLocalExplain(false);
    }

    /**
     * fallbackCount grows only when isFallback is true. The local explanation is built with a null
     * vc.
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
        // The native lookup has already run even when there is no callback.
        if (this.callback == null)
            return;

        if (hasLocalExplain) {
            this.callback.onResult(true, index, local);
        } else {
            // -1 marks that neither the online nor the local explanation is available.
            local.statusCode = -1;

            // The two error pages differ by main database status. Both offer the refresh command,
            // and the second also offers the dictionary install command.
            if (DictLookup.isMainDbMissing()) {
                local.html = "<!doctype html><html><head>\t<title>error</title>\t<meta charset=\"utf-8\">\t<meta name=\"viewport\" content=\"width=device-width, minimum-scale=1.0, initial-scale=1.0, user-scalable=no\">\t<style type=\"text/css\">\tbody{text-align: center; padding:170px 20px 0 20px; }\tp{color:#ffffff; }\ta{font-size:15px; color:#3c78e7; }\t</style></head><body>\t<p>\u83b7\u53d6\u5355\u8bcd\u5185\u5bb9\u5931\u8d25\uff0c\u53ef\u80fd\u662f\u7f51\u7edc\u5f02\u5e38\u6216\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\u3002</p>\t<a onclick='window.location=\"cmd://dict/refresh\"'>\u5237\u65b0\u9875\u9762</a></body></html>";
            } else {
                local.html = "<!doctype html><html><head>\t<title>error</title>\t<meta charset=\"utf-8\">\t<meta name=\"viewport\" content=\"width=device-width, minimum-scale=1.0, initial-scale=1.0, user-scalable=no\">\t<style type=\"text/css\">\tbody{text-align: top; padding:20px 20px 0 20px; background:#000000}\tp{color:#ffffff; }\ta{font-size:15px; color:#3c78e7; }\t</style></head><body>\t<p>\u83b7\u53d6\u5355\u8bcd\u5185\u5bb9\u5931\u8d25\uff0c\u53ef\u80fd\u662f\u7f51\u7edc\u5f02\u5e38\u6216\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\u3002</p>\t<a onclick='window.location=\"cmd://dict/refresh\"'>\u5237\u65b0\u9875\u9762</a> <br><p>\u60a8\u4e5f\u53ef\u4ee5\u4e0b\u8f7d\u79bb\u7ebf\u8bcd\u5e93\u3002</p> <a onclick='window.location=\"cmd://install_dict\"'>\u4e0b\u8f7d\u79bb\u7ebf\u8bcd\u5e93</a></body></html>";
            }
            this.callback.onResult(false, index, local);
        }
    }
}
