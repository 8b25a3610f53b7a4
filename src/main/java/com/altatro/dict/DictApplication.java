package com.altatro.dict;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.dict.download.AppConstants;

import com.altatro.dict.util.JniApi;

/**
 * Prepares the dictionary library's context and preferences before anything reads them, extracts
 * the raw resources (LocalStorage) and records the first launch date and the launch count.
 */
public class DictApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        JniApi.appcontext = this;
        JniApi.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LocalStorage.sharedInstance();

        SharedPreferences.Editor editor = JniApi.prefs.edit();
        if (JniApi.prefs.getLong(AppConstants.LAUNCH_DATE_KEY, 0) == 0) {
            editor.putLong(AppConstants.LAUNCH_DATE_KEY, System.currentTimeMillis());
        }
        editor.putInt(AppConstants.LAUNCH_COUNT_KEY, JniApi.prefs.getInt(AppConstants.LAUNCH_COUNT_KEY, 0) + 1);
        editor.apply();
    }
}
