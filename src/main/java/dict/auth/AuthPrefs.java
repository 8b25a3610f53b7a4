/*
 * Reads and clears the login state kept in JniApi.prefs under three AppConstants keys, with a
 * missing value read as an empty string. isLoggedIn needs both the user id and the access token to
 * be non-empty, and the user name plays no part. clearAuth writes empty strings instead of
 * removing the keys, and the getters read those the same as absent keys.
 */
package dict.auth;

import android.text.TextUtils;

import app.dict.download.AppConstants;

import com.altatro.dict.util.JniApi;

public class AuthPrefs {
    public static String getUserId() {
        return JniApi.prefs.getString(AppConstants.USER_ID_KEY, "");
    }

    public static String getUserName() {
        return JniApi.prefs.getString(AppConstants.USER_NAME_KEY, "");
    }

    public static boolean isLoggedIn() {
        return !TextUtils.isEmpty(getUserId()) &&
                !TextUtils.isEmpty(JniApi.prefs
                        .getString(AppConstants.ACCESS_TOKEN_KEY, ""));
    }

    /**
     * apply() writes to disk in the background, but reads in the same process see the cleared
     * values at once.
     */
    public static void clearAuth() {
        JniApi.prefs.edit()
                .putString(AppConstants.USER_ID_KEY, "")
                .putString(AppConstants.ACCESS_TOKEN_KEY, "")
                .putString(AppConstants.USER_NAME_KEY, "")
                .apply();
    }
}
