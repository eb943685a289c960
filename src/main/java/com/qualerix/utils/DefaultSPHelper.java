/*
 * A single shared instance that stores strings in the default preferences of the running
 * Application.
 */
package com.qualerix.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Writes into the app's default SharedPreferences.
 */
public class DefaultSPHelper {
    private static final DefaultSPHelper INSTANCE = new DefaultSPHelper();

    public static DefaultSPHelper getInstance() {
        return INSTANCE;
    }

    private DefaultSPHelper() {
    }

    private SharedPreferences getPreferences() {
        // Fetched on each call through ContextUtil, so no Context has to be passed in; apply saves
        // the value in memory at once and to disk later.
        return PreferenceManager.getDefaultSharedPreferences(ContextUtil.getApplicationContext());
    }

    public void put(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
