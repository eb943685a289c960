package com.qualerix.logger;

import android.util.Log;

/**
 * Log calls of the glasses' device and camera libraries, under one tag.
 */
public class RKLogger {
    private static final String TAG = "RKLogger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String... msgs) {
        Log.i(TAG, String.join(" ", msgs));
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
