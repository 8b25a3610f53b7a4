/*
 * Static helpers over the native database reached through JniApi.ptr_Customize(), covering
 * history, study list ratings, list sections and sync results. Most changes set the shared static
 * dataChanged flag. Adding to the study list may start a background sync once enough time has
 * passed since the last one. A native sections handle is cached in sectionsPtr, with its order
 * type in sectionsType; applying a sync result or resetting for logout frees that handle first, so
 * the next loadSections call builds a new one.
 */
package app.dict.download;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dict.lookup.network.AudioResultListener;

import com.altatro.dict.CustomizeListItem;
import com.altatro.dict.DBIndex;
import com.altatro.dict.api.EuDictHttpApi;
import com.altatro.dict.util.JniApi;

public class StudyListHelper {

    public static final long NO_ID = -1;
    public static final long ZERO_ID = 0;
    public static final long NO_RATING_ID = -1;
    /**
     * Set to true by adds, clears, UI syncs and logout resets; nothing in this class sets it back
     * to false.
     */
    public static Boolean dataChanged = Boolean.FALSE;

    public static final int LIST_TYPE_ALL = 0;
    public static final int LIST_TYPE_NEW = 1;
    public static final int LIST_TYPE_STUDIED = 2;
    public static final int LIST_TYPE_MASTERED = 4;
    public static final int LIST_TYPE_REVIEW = 5;
    public static final int ORDER_TYPE_ALPHA = 6;
    public static final int ORDER_TYPE_TIME = 7;
    public static final int NO_INDEX = -1;
    public static final int FILTER_NONE = 0;
    public static final int FILTER_ONE = 1;
    public static final int FILTER_TWO = 2;
    public static final int FILTER_THREE = 3;
    public static final int FILTER_FOUR = 4;
    public static final int FILTER_FIVE = 5;
    public static final int FILTER_SIX = 6;

    public static final int PAGE_SIZE = 100;

    public static final String LIST_TYPE_PREF_KEY = "PREF_CustomizeListType";
    public static final String ORDER_TYPE_PREF_KEY = "PREF_CustomizeOrderType";

    /**
     * Native handle to loaded sections, where 0 means none. It is passed back into
     * getCustomizeSections on each load and freed only by clearSections.
     */
    private static long sectionsPtr;
    /**
     * Holds the orderType of the loaded sections, or -1 once the handle is cleared or found to be
     * 0.
     */
    public static long sectionsType;

    public static boolean addToHistory(DBIndex entry) {
        // Empty words and translation entries are not recorded.
        if (entry == null || entry.word.length() == 0 || entry.recordType == DBIndex.Record_TYPE_Translation) {
            return false;
        }
        JniApi.addHistory(JniApi.ptr_Customize(), JniApi.ptr_DicLib(), JniApi.ptr_cg(), entry);
        return true;
    }

    /**
     * Sets dataChanged, then delegates with NO_RATING_ID (-1) passed as the timestamp argument.
     */
    public static boolean addToStudyList(DBIndex entry, int rating) {
        dataChanged = true;
        return addStudyList(entry, rating, NO_RATING_ID);
    }

    public static boolean addStudyList(DBIndex entry, int rating, long timestamp) {
        if (entry == null) {
            return false;
        }
        JniApi.addStudyList(JniApi.ptr_Customize(), JniApi.ptr_DicLib(), JniApi.ptr_cg(), entry, rating, timestamp);
        // Passing true picks the shorter 3-minute sync interval; this method itself does not set
        // dataChanged.
        syncIfDue(true);
        return true;
    }

    public static void addWordIfMissing(String word) {
        // The lookup entry carries only the word; other DBIndex fields keep their defaults.
        DBIndex entry = new DBIndex();
        entry.word = word;

        CustomizeListItem rating = getStudyRating(entry);
        // A missing rating or one of 0 or below counts as not yet in the list, so the word is
        // added with rating 1; a positive rating leaves it unchanged.
        if (rating == null || rating.rating <= 0) {
            addToStudyList(entry, 1);
        }
    }

    public static void syncIfDue(boolean skipWifi) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(JniApi.appcontext);
        // Syncs only when auto sync is on (default true) and the last sync is older than 3 minutes
        // (180000 ms) for true or 10 minutes (600000 ms) for false. Example: a sync 4 minutes ago
        // triggers with true but not with false. A missing last-sync time reads as 0, so the first
        // call always syncs.
        if (preferences.getBoolean(AppConstants.AUTO_SYNC_KEY, true) && (System.currentTimeMillis() - preferences.getLong(AppConstants.LAST_SYNC_TIME_KEY, 0)) > (skipWifi ? 3 * 60 * 1000 : 10 * 60 * 1000)) {
            EuDictHttpApi.getInstance().syncData(new AudioResultListener() {
                @Override
                public void onResult(boolean success, String message) {
                    if (success) {
                        LocalBroadcastManager.getInstance(JniApi.appcontext).sendBroadcast(new Intent(AppConstants.NOTIFY_USER_STATE_CHANGE));
                    }
                }
            });
        }
    }

    public static void syncWithUi(Activity activity, AudioResultListener listener) {
        // The result is moved to the UI thread. With a null listener nothing happens at all, not
        // even the toast or the dataChanged update.
        EuDictHttpApi.getInstance().syncData((success, message) -> activity.runOnUiThread(() -> {
            if (listener != null) {
                if (success) {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    dataChanged = true;
                }
                listener.onResult(success, message);
            }
        }));
    }

    public static boolean clearStudyRate(DBIndex entry) {
        if (entry == null || entry.word == null) {
            return false;
        }
        dataChanged = true;
        JniApi.eraseStudyRate(JniApi.ptr_Customize(), entry, -1);
        return true;
    }

    public static void clearSections() {
        // The pointer is zeroed after freeing, so getSectionsPtr reports no sections instead of
        // returning a freed handle.
        JniApi.freeCusSectionsPtr(sectionsPtr);
        sectionsPtr = 0;
        sectionsType = -1;
    }

    public static CustomizeListItem getCustomizeItem(long recordId) {
        return JniApi.getCustomizeItem(JniApi.ptr_Customize(), recordId);
    }

    public static void loadSections(int listType, int orderType, boolean orderDescending, String keyword, long filterDate, boolean forceReload) {
        // While EuDictHttpApi.syncSucceeded is true, this returns without loading and leaves the
        // current handle and type unchanged.
        if (EuDictHttpApi.syncSucceeded) {
            return;
        }
        sectionsPtr = JniApi.getCustomizeSections(JniApi.ptr_Customize(), listType, orderType, orderDescending, keyword, filterDate, sectionsPtr, forceReload);
        sectionsType = orderType;
    }

    public static long getSectionsPtr() {
        // A zero handle also resets sectionsType, so callers never see a type without sections.
        if (sectionsPtr == 0) {
            sectionsType = -1;
        }
        return sectionsPtr;
    }

    public static CustomizeListItem getStudyRating(DBIndex entry) {
        if (entry == null || entry.word == null) {
            return null;
        }
        return JniApi.getStudyRating(JniApi.ptr_Customize(), entry.word, entry.recordType);
    }

    public static boolean applySyncResult(byte[] bytes) {
        // Cached sections are freed before parsing, so lists loaded after the sync are rebuilt
        // from the new data.
        clearSections();
        return JniApi.parseSyncResult(bytes, JniApi.ptr_Customize());
    }

    public static boolean resetForLogout() {
        dataChanged = true;
        // The sections handle is freed before the native reset so no cached list outlives the
        // logged-out data.
        clearSections();
        return JniApi.resetDatabaseForLogout(JniApi.ptr_Customize());
    }
}
