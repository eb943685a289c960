/*
 * Writes formatted messages to the Android log under one shared tag. Debug messages appear only
 * while DEBUG is true, while error messages are always written, optionally with a throwable.
 */
package com.qualerix.glass.imusdk.core.utils;

import android.util.Log;

public class Logger {

    public static String TAG = "Qualerix_Glass";
    public static boolean DEBUG = true;

    public static void d(String fmt, Object... args) {
        if (DEBUG) Log.d(TAG, String.format(fmt, args));
    }

    public static void e(String fmt, Object... args) {
        Log.e(TAG, String.format(fmt, args));
    }

    public static void e(Throwable t, String fmt, Object... args) {
        Log.e(TAG, String.format(fmt, args), t);
    }

}
