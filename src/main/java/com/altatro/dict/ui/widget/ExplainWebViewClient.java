/*
 * navigateIndex records the word and asks DictLookup for its explanation, with this object as the
 * callback. onStartNetworkExecute keeps the fetcher so that onResult can fall back to the local
 * explanation. For the word now shown, onResult loads the HTML on the UI thread, reports through
 * outCallback, adds the word to the history and requests each online section. Those sections come
 * back through the second onResult and are appended by JavaScript. Following a link calls
 * navigateIndex again with the stored outCallback, so navigateIndex must have run once before any
 * link is followed.
 */
package com.altatro.dict.ui.widget;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.dict.download.DictLookup;
import app.dict.download.StudyListHelper;

import com.altatro.dict.DBIndex;
import com.altatro.dict.LocalStorage;
import com.altatro.dict.OnlineDicData;
import com.altatro.dict.api.EuDictHttpApi;
import com.altatro.dict.io.http.WordExplainOutCallback;
import com.altatro.dict.model.HtmlExplain;
import com.altatro.dict.util.SpeechUtil;

import dict.lookup.network.ExplainFetcher;
import dict.lookup.network.OnlineExplainHandler;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * Shows words' explanations in the web view and follows the page's links: word links, the error
 * page's commands and sound links. jumpHistory holds the words shown, the current one on top.
 */
public class ExplainWebViewClient extends WebViewClient
        implements DictLookup.ExplainCallback, DictLookup.OnlineDicCallback {
    /**
     * What the dictionary library answers for a word that only an online explanation could have.
     */
    private static final String ONLINE_ONLY = "<!--online-->";

    public final Stack<DBIndex> jumpHistory = new Stack<>();
    private final Activity activity;
    private final WebView webView;
    private DBIndex mCurrentIdx;
    private WordExplainOutCallback outCallback;
    private ExplainFetcher fetcher;

    public ExplainWebViewClient(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // the pronunciation controls call speech.tryRead(text)
        webView.addJavascriptInterface(SpeechUtil.shareInstance(), "speech");
    }

    public DBIndex getCurrentIdx() {
        return mCurrentIdx;
    }

    public void navigateIndex(DBIndex index, WordExplainOutCallback callback) {
        // The comparison is by identity: refreshing the same DBIndex pushes nothing, but an equal
        // yet separate DBIndex object is pushed again.
        if (jumpHistory.isEmpty() || jumpHistory.peek() != index) {
            jumpHistory.push(index);
        }
        mCurrentIdx = index;
        outCallback = callback;
        callback.onLoading();
        DictLookup.fetchExplain(activity, index, 0, null, this);
    }

    @Override
    public void onStartNetworkExecute(ExplainFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public void onResult(boolean apiResult, DBIndex index, HtmlExplain explain) {
        // Also by identity: an answer for an index that has since been replaced by another
        // navigation is dropped.
        if (index != mCurrentIdx) {
            return;
        }
        // The server did not know the word and the library has no local explanation either: the
        // local fallback gives the error page.
        if (apiResult && ONLINE_ONLY.equals(explain.html)) {
            fetcher.loadLocalExplain(true);
            return;
        }
        activity.runOnUiThread(() -> {
            // The base is the extracted resource folder, so relative paths in the explanation HTML
            // resolve to local files.
            webView.loadDataWithBaseURL("file://" + LocalStorage.getResourcePath() + "/", explain.html,
                    "text/html", "utf-8", null);
            activity.setTitle(index.word);
            // A failed answer still loads its HTML, such as an error page, before onError. The
            // history entry and the online sections happen only on success.
            if (!apiResult) {
                outCallback.onError();
                return;
            }
            outCallback.onSuccess();
            StudyListHelper.addToHistory(index);
            for (OnlineDicData data : explain.olnData) {
                EuDictHttpApi.getInstance().requestOnlineExplain(new OnlineExplainHandler(activity, data, this));
            }
        });
    }

    /**
     * An online section has arrived: it joins the page.
     */
    @Override
    public void onResult(boolean apiResult, OnlineDicData data) {
        // Sections are matched to the shown word by its text, so a late section for an earlier
        // word is ignored.
        if (!apiResult || data.word == null || !data.word.equals(mCurrentIdx.word)) {
            return;
        }
        String id = data.sectionId();
        // JSONObject.quote turns the ID and the HTML into JavaScript string literals. Every
        // "@divid" in the section's script becomes that ID, so the script acts on the section just
        // appended.
        webView.evaluateJavascript("appendSection(" + JSONObject.quote(id) + "," + JSONObject.quote(data.baseHtml)
                + ");" + data.javascript.replace("@divid", id), null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("word://")) {
            navigateIndex(DictLookup.lookupIndex(Uri.decode(url.substring("word://".length()))), outCallback);
        } else if (url.startsWith("cmd://dict/refresh")) {
            // This fetches the current word again. Because of the identity check in navigateIndex,
            // nothing is pushed onto jumpHistory.
            navigateIndex(mCurrentIdx, outCallback);
        } else if (url.startsWith("cmd://install_dict")) {
            LocalStorage.sharedInstance().downloadMainDb(new WeakReference<>(activity), null);
        } else if (url.startsWith("sound://")) {
            DictLookup.playCachedSound(url);
        } else {
            // Returning false lets the WebView load any other URL itself. Returning true consumes
            // the handled links.
            return false;
        }
        return true;
    }
}
