/*
 * Each request is built by request(), which rewrites the URL through resolveUrl but signs the URL
 * as given. It is then queued on the one OkHttpClient that the singleton shares. send() sorts each
 * outcome into either a body handler or a failure code. sendJson, speakOnline, syncData,
 * fetchStartupContent and translate all build on send, while requestExplain and
 * requestOnlineExplain hand the raw call to callbacks that are OkHttp callbacks themselves.
 * Handlers run on OkHttp's thread unless they post to DeviceUtils.mainHandler. JniApi.prefs and
 * JniApi.appcontext must already be set, as DictApplication does, before any call.
 */
package com.altatro.dict.api;

import android.os.Build;
import android.text.TextUtils;

import app.dict.download.AppConstants;
import app.dict.download.DictLookup;
import app.dict.download.ResultCallback;
import app.dict.download.StudyListHelper;
import app.util.DeviceUtils;
import app.util.ScopedCache;

import com.altatro.dict.util.JniApi;
import com.altatro.dict.util.TranslationUtil;
import com.altatro.eudic.R;
import com.google.gson.Gson;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import dict.auth.AuthPrefs;
import dict.lookup.network.AudioResultListener;
import dict.lookup.network.Callback;
import dict.lookup.network.ExplainFetcher;
import dict.lookup.network.ExplainItem;
import dict.lookup.network.ExplainListener;
import dict.lookup.network.OnlineExplainHandler;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * The app's web API client. Every request is asynchronous, carries the app's User-Agent and the
 * signed Authorization header, and goes to the URL of AppConstants, or, where the preference
 * tool_api_host holds a base URL, to that base in place of the URL's scheme, host and port.
 */
public class EuDictHttpApi {
    /**
     * A key in the default preferences. When it is empty or holds something that is not an http or
     * https URL, resolveUrl leaves each URL unchanged.
     */
    public static final String API_HOST_KEY = "tool_api_host";

    /**
     * True only while a sync answer is being applied.
     */
    public static volatile boolean syncSucceeded = false;

    private static EuDictHttpApi instance;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Lazy creation is synchronized, so first calls from several threads still share one instance
     * and one client.
     */
    public static synchronized EuDictHttpApi getInstance() {
        if (instance == null) {
            instance = new EuDictHttpApi();
        }
        return instance;
    }

    /**
     * The URL that a request for url goes to: url itself, or url moved onto tool_api_host.
     */
    public static String resolveUrl(String url) {
        // HttpUrl.parse returns null for an empty or unparsable string, which keeps url as given.
        // Only the base's scheme, host and port are used, never its path. For example, a base with
        // scheme http and port 8080 turns an https URL into an http one on the base's host at port
        // 8080, and its path and query stay the same.
        HttpUrl base = HttpUrl.parse(JniApi.prefs.getString(API_HOST_KEY, ""));
        if (base == null) {
            return url;
        }
        return HttpUrl.parse(url).newBuilder().scheme(base.scheme()).host(base.host()).port(base.port())
                .build().toString();
    }

    public String getUserAgent() {
        return "AltatroDict/" + DeviceUtils.appVersionName(JniApi.appcontext) + " (Android "
                + Build.VERSION.RELEASE + "; Wear)";
    }

    /**
     * The Authorization header is built from the URL before it is rewritten, so the signature
     * covers the URL as AppConstants names it, even when the request goes to the tool_api_host
     * base.
     */
    private Request.Builder request(String url) {
        return new Request.Builder().url(resolveUrl(url))
                .header("User-Agent", getUserAgent())
                .header("Authorization", DeviceUtils.buildAuthHeader(URI.create(url)));
    }

    private interface BodyHandler {
        void onBody(byte[] body) throws Exception;
    }

    private interface Failure {
        void onFailure(int error, Exception e);
    }

    /**
     * Sends the request; a successful answer's body goes to handler, anything else to failure
     * (ERROR_NETWORK, ERROR_SERVER for an HTTP error, ERROR_PARSE where handler throws).
     */
    private void send(Request request, BodyHandler handler, Failure failure) {
        // enqueue returns at once, and both branches below run later on OkHttp's thread, never on
        // the caller's.
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request r, IOException e) {
                failure.onFailure(ResultCallback.ERROR_NETWORK, e);
            }

            @Override
            public void onResponse(Response response) {
                byte[] body;
                try {
                    // The whole body is read and the stream closed before the status is checked. A
                    // read error is therefore reported as ERROR_NETWORK even when the status was
                    // an error too.
                    body = response.body().bytes();
                } catch (IOException e) {
                    failure.onFailure(ResultCallback.ERROR_NETWORK, e);
                    return;
                }
                // isSuccessful covers the 2xx codes only. A 404, for example, reaches failure as
                // ERROR_SERVER with the message "HTTP 404".
                if (!response.isSuccessful()) {
                    failure.onFailure(ResultCallback.ERROR_SERVER, new IOException("HTTP " + response.code()));
                    return;
                }
                try {
                    handler.onBody(body);
                } catch (Exception e) {
                    failure.onFailure(ResultCallback.ERROR_PARSE, e);
                }
            }
        });
    }

    private static String networkError() {
        return JniApi.appcontext.getString(R.string.network_error);
    }

    /**
     * The error code and the exception are dropped: every failure, including a body that is not
     * JSON, becomes onComplete(false, null). Callers must therefore check ok before they touch the
     * JSON.
     */
    private void sendJson(String url, Callback<JSONObject> callback) {
        send(request(url).build(), body -> callback.onComplete(true, new JSONObject(new String(body, "UTF-8"))),
                (error, e) -> callback.onComplete(false, null));
    }

    /**
     * The word is URL-encoded into the format, and the language comes from the LANGUAGE string
     * resource. fetcher itself is the OkHttp callback, so it sees the raw response, HTTP errors
     * included.
     */
    public void requestExplain(ExplainFetcher fetcher) {
        String url = String.format(AppConstants.EXPLAIN_URL_FORMAT,
                JniApi.appcontext.getString(R.string.LANGUAGE), DeviceUtils.urlEncode(fetcher.index.word));
        client.newCall(request(url).build()).enqueue(fetcher);
    }

    public void requestOnlineExplain(OnlineExplainHandler handler) {
        client.newCall(request(handler.dicData.url).build()).enqueue(handler);
    }

    /**
     * Speech audio for line; resultListener hears whether it came, and listener how playing it
     * ends.
     */
    public void speakOnline(String line, String voice, String spd, String pit,
                            AudioResultListener resultListener, AudioResultListener listener) {
        // FormEncodingBuilder sends the four fields as an application/x-www-form-urlencoded POST
        // body.
        RequestBody form = new FormEncodingBuilder().add("txt", line).add("voice", voice)
                .add("spd", spd).add("pit", pit).build();
        // resultListener hears true on OkHttp's thread as soon as the body arrives. Playback
        // itself is posted to the main thread, and its end is reported through listener.
        send(request(AppConstants.SPEAK_URL).post(form).build(), body -> {
            resultListener.onResult(true, "");
            DeviceUtils.mainHandler.post(() -> DictLookup.playAudio(body, listener));
        }, (error, e) -> resultListener.onResult(false, networkError()));
    }

    /**
     * Sends the local study list and applies the server's merge of it; not logged in, it answers
     * false at once.
     */
    public void syncData(AudioResultListener listener) {
        // This is checked before any native call or request, so a logged-out user costs no network
        // traffic.
        if (!AuthPrefs.isLoggedIn()) {
            listener.onResult(false, JniApi.appcontext.getString(R.string.notify_please_login));
            return;
        }
        // The JSON body is whatever the native layer serialises from the customize pointer.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                JniApi.getSyncData(JniApi.ptr_Customize()));
        send(request(AppConstants.SYNC_URL).post(body).build(), answer -> {
            boolean applied;
            // The flag is true only for the duration of applySyncResult, and the finally clears it
            // even when that call throws. A throw then reaches send's failure branch, so listener
            // hears false with the network error text.
            syncSucceeded = true;
            try {
                applied = StudyListHelper.applySyncResult(answer);
            } finally {
                syncSucceeded = false;
            }
            // The sync time is stored whenever applySyncResult returns, whether or not it applied
            // anything. The message comes from the answer parsed a second time, now as JSON.
            JniApi.prefs.edit().putLong(AppConstants.LAST_SYNC_TIME_KEY, System.currentTimeMillis()).apply();
            listener.onResult(applied, new JSONObject(new String(answer, "UTF-8")).optString("message"));
        }, (error, e) -> listener.onResult(false, networkError()));
    }

    public void fetchStartupContent(ExplainListener listener) {
        send(request(AppConstants.STARTUP_CONTENT_URL).build(), body -> {
            // A body that Gson cannot parse goes to the failure branch. Success and failure both
            // reach listener on the main thread.
            ExplainItem item = new Gson().fromJson(new String(body, "UTF-8"), ExplainItem.class);
            DeviceUtils.mainHandler.post(() -> listener.onExplainLoaded(item));
        }, (error, e) -> DeviceUtils.mainHandler.post(() -> listener.onError(networkError())));
    }

    public void fetchLoginQrInfo(Callback<JSONObject> callback) {
        sendJson(AppConstants.QR_LOGIN_INFO_URL, callback);
    }

    public void fetchLicenseInfo(Callback<JSONObject> callback) {
        sendJson(AppConstants.LICENSE_INFO_URL, callback);
    }

    /**
     * Asks for the login result every DELAY_MILLIS while the QR page allows it, answering each
     * answer's tips, until the scan is confirmed: then the user is stored and the answer is true.
     */
    public void checkLoginStatus(String token, Callback<String> callback) {
        // Each poll is scheduled DELAY_MILLIS later on the main handler. When the retry value in
        // ScopedCache is not 1, the loop ends quietly and callback is not called again.
        DeviceUtils.mainHandler.postDelayed(() -> {
            if (ScopedCache.getInstance().getInt(ScopedCache.SCOPE_USER_LOGIN_RESULT_RETRY_ENABLE, "retry", 0) != 1) {
                return;
            }
            sendJson(String.format(AppConstants.LOGIN_RESULT_URL_FORMAT, DeviceUtils.urlEncode(token)), (ok, json) -> {
                if (ok && json.optInt("status") == 1) {
                    // commit writes synchronously, so the user ID, token and name are stored
                    // before callback hears true.
                    JniApi.prefs.edit()
                            .putString(AppConstants.USER_ID_KEY, json.optString("user_id"))
                            .putString(AppConstants.ACCESS_TOKEN_KEY, json.optString("access_token"))
                            .putString(AppConstants.USER_NAME_KEY, json.optString("user_name"))
                            .commit();
                    callback.onComplete(true, json.optString("tips"));
                    return;
                }
                // When ok holds but status is not 1, the server's tips are passed on. A failed
                // request passes the network error text instead. Either way another poll is
                // scheduled, so callback may hear false many times before a true.
                callback.onComplete(false, ok ? json.optString("tips") : networkError());
                checkLoginStatus(token, callback);
            });
        }, AppConstants.DELAY_MILLIS);
    }

    private void translate(String engine, String from, String to, TranslationUtil.TranslationTask task,
                           ResultCallback<String> callback) {
        // The engine name goes in as it stands. from, to and the text are URL-encoded.
        String url = AppConstants.TRANSLATE_URL + "?engine=" + engine + "&from=" + DeviceUtils.urlEncode(from)
                + "&to=" + DeviceUtils.urlEncode(to) + "&text=" + DeviceUtils.urlEncode(task.sourceText);
        // Failures pass their ERROR_ code and exception straight through to callback.
        send(request(url).build(), body -> callback.onSuccess(new String(body, "UTF-8")), callback::onFailure);
    }

    public void translateGoogle(TranslationUtil.TranslationTask task, ResultCallback<String> callback) {
        translate("google", task.srcLang, task.destLang, task, callback);
    }

    public void translateBing(TranslationUtil.TranslationTask task, ResultCallback<String> callback) {
        translate("bing", TranslationUtil.getBingLanguage(task.srcLang),
                TranslationUtil.getBingLanguage(task.destLang), task, callback);
    }

    public void translateAltatro(TranslationUtil.TranslationTask task, ResultCallback<String> callback) {
        // The source is mapped with false and the destination with true.
        translate("altatro", TranslationUtil.getBaiduLanguage(task.srcLang, false),
                TranslationUtil.getBaiduLanguage(task.destLang, true), task, callback);
    }

    /**
     * True when file exists and the server's Last-Modified for url is the one stored under url
     * (MainDbDownloader stores it). Runs on the caller's thread.
     */
    public static boolean isDownloadUpToDate(String url, File file) {
        // When the file is missing, no request is made at all.
        if (!file.exists()) {
            return false;
        }
        try {
            // The HEAD request goes through request(), so it is rewritten and signed like the
            // others, and execute blocks until it returns.
            Response response = getInstance().client.newCall(getInstance().request(url).head().build()).execute();
            String lastModified = response.header("Last-Modified");
            // The stored value is kept under the URL string itself. A missing or empty header
            // counts as not up to date, as does any IOException, such as an unreachable server.
            return !TextUtils.isEmpty(lastModified) && lastModified.equals(JniApi.prefs.getString(url, ""));
        } catch (IOException e) {
            return false;
        }
    }
}
