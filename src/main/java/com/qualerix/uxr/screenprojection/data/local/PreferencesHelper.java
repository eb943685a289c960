/*
 * Opens the projection's SharedPreferences file once, at construction, and holds it. MODE_PRIVATE
 * keeps the file to this app.
 */
package com.qualerix.uxr.screenprojection.data.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The projection's settings, kept in their own SharedPreferences file.
 */
public class PreferencesHelper {
    private static final String PREFS_NAME = "screen_projection";

    private final SharedPreferences mPreferences;

    public PreferencesHelper(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
