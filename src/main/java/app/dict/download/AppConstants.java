/*
 * Collects the string, number and URL constants that the download and study-list code share. These
 * are broadcast action names, SharedPreferences keys, service endpoints, URL format strings and
 * two inline HTML error pages. MainDbDownloader uses MAIN_DB_AUTH_URL twice: as the address of the
 * database package and as the preference key under which it stores the server's Last-Modified
 * value. StudyListHelper reads AUTO_SYNC_KEY and LAST_SYNC_TIME_KEY to decide when to sync, and
 * broadcasts NOTIFY_USER_STATE_CHANGE after a sync succeeds.
 */
package app.dict.download;

public class AppConstants {
    // ==================== Broadcast Actions ====================
    public static final String SYNC_COMPLETE_ACTION = "com.altatro.sync_complete";
    public static final String REFRESH_AFTER_LOGIN_ACTION = "refresh_after_login";

    // Main database authentication URL
    public static final String MAIN_DB_AUTH_URL = "https://api.wordbook.example/api/v2/dictlib/maindbauth";
    public static final long DELAY_MILLIS = 2000;
    // Error codes (negative values)
    public static final int ERROR_CODE_A = -7;
    public static final int ERROR_CODE_B = -20;
    public static final int ERROR_CODE_C = -10;

    // ==================== Translate Language Preferences ====================
    public static final String TOOL_TRANS_SRC_LANG_KEY = "tool_trans_SrcLang";
    public static final String TOOL_TRANS_DEST_LANG_KEY = "tool_trans_DestLang";
    public static final String RAW_RESOURCE_VERSION_KEY = "tool_general_rawresource_version";
    public static final String LAUNCH_COUNT_KEY = "pref_launch_count";
    public static final String LAUNCH_DATE_KEY = "pref_launch_date";
    public static final String APP_CAMPAIGN_KEY = "pref_app_campaign";

    // ==================== Auth Preferences ====================
    public static final String USER_ID_KEY = "tool_auth_UserId";
    public static final String ACCESS_TOKEN_KEY = "tool_auth_AccessToken";
    public static final String USER_NAME_KEY = "tool_auth_UserName";
    public static final String AGREE_PRIVACY_KEY = "pref_agree_privacy";
    /**
     * StudyListHelper.syncIfDue reads this as a millisecond timestamp with a default of 0, so a
     * missing value makes a sync due at once.
     */
    public static final String LAST_SYNC_TIME_KEY = "pref_last_sync_time";
    /**
     * This is read as a boolean that defaults to true, so automatic sync stays on until false is
     * stored under this key.
     */
    public static final String AUTO_SYNC_KEY = "tool_sync_autosync";
    /**
     * The endpoint constants below spell out this host in full rather than building on API_HOST,
     * so changing this value alone redirects none of them.
     */
    public static final String API_HOST = "https://api.wordbook.example";
    public static final String DICT_HOST = "https://pages.glossary.example";
    /**
     * Takes two %s arguments, filled in order by String.format; the URL keeps its fixed version=1
     * query.
     */
    public static final String EXPLAIN_URL_FORMAT = "https://api.wordbook.example/api/v2/dicts/%s/explain/%s?version=1";
    /**
     * The first %s is the lang parameter and the second is the word, so arguments must be passed
     * in that order.
     */
    public static final String EXPLAIN_SEARCH_URL_FORMAT = "https://api.wordbook.example/api/v2/dicts/explain/?lang=%s&word=%s&version=1";
    public static final String SPEAK_URL = "https://api.wordbook.example/api/v2/speech/Speak";
    public static final String LICENSE_INFO_URL = "https://api.wordbook.example/api/v2/auth/getuserlicenseinfo";
    public static final String QR_LOGIN_INFO_URL = "https://api.wordbook.example/api/v2/auth/getqrlogininfo";
    /**
     * The single %s receives the login token as a query parameter.
     */
    public static final String LOGIN_RESULT_URL_FORMAT = "https://api.wordbook.example/api/v2/auth/getloginresult?token=%s";
    public static final String SYNC_URL = "https://api.wordbook.example/api/v2/customize/sync";
    public static final String STARTUP_CONTENT_URL = "https://api.wordbook.example/api/v2/appsupport/DictMobileStartupContent";
    public static final String TRANSLATE_URL = "https://api.wordbook.example/api/v2/translation/translate";
    public static final String ERROR_PAGE_HTML_TOP = "<!doctype html><html><head>\t<title>error</title>\t<meta charset=\"utf-8\">\t<meta name=\"viewport\" content=\"width=device-width, minimum-scale=1.0, initial-scale=1.0, user-scalable=no\">\t<style type=\"text/css\">\tbody{text-align: top; padding:20px 20px 0 20px; background:#000000}\tp{color:#ffffff; }\ta{font-size:15px; color:#3c78e7; }\t</style></head><body>\t<p>获取单词内容失败，可能是网络异常或无法连接服务器。</p>\t<a onclick='window.location=\"cmd://dict/refresh\"'>刷新页面</a> <br><p>您也可以下载离线词库。</p> <a onclick='window.location=\"cmd://install_dict\"'>下载离线词库</a></body></html>";
    /**
     * Centered variant with 170px top padding and no page background color, offering only the
     * refresh link.
     */
    public static final String ERROR_PAGE_HTML_CENTER = "<!doctype html><html><head>\t<title>error</title>\t<meta charset=\"utf-8\">\t<meta name=\"viewport\" content=\"width=device-width, minimum-scale=1.0, initial-scale=1.0, user-scalable=no\">\t<style type=\"text/css\">\tbody{text-align: center; padding:170px 20px 0 20px; }\tp{color:#ffffff; }\ta{font-size:15px; color:#3c78e7; }\t</style></head><body>\t<p>获取单词内容失败，可能是网络异常或无法连接服务器。</p>\t<a onclick='window.location=\"cmd://dict/refresh\"'>刷新页面</a></body></html>";
    public static final String HTML_EXTENSION = ".html";
    /**
     * StudyListHelper.syncIfDue sends this action through LocalBroadcastManager after a successful
     * background sync.
     */
    public static final String NOTIFY_USER_STATE_CHANGE = "notify_user_state_change";
    public static final String NOTIFY_NO_WIFI_PLAY_STATE = "notify_no_wifi_play_state";
}
