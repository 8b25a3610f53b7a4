package dict.auth;

import android.text.TextUtils;

import com.altatro.dict.util.JniApi;

public class AuthPrefs {
    public static String getUserId() {
        return JniApi.prefs.getString("tool_auth_UserId", "");
    }

    public static String getUserName() {
        return JniApi.prefs.getString("tool_auth_UserName", "");
    }

    /**
     * Both the user id and the access token must be non-empty; the user name is not checked.
     */
    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getUserId()) &&
                !TextUtils.isEmpty(JniApi.prefs
                        .getString("tool_auth_AccessToken", ""));
    }

    /**
     * Stores empty strings rather than removing the keys, so the getters return "" either way.
     * apply() writes asynchronously.
     */
    public static void clearAuth() {
        JniApi.prefs.edit()
                .putString("tool_auth_UserId", "")
                .putString("tool_auth_AccessToken", "")
                .putString("tool_auth_UserName", "")
                .apply();
    }
}
