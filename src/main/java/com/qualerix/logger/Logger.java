package com.qualerix.logger;

import android.util.Log;

/**
 * Log calls of the camera helper, under one tag.
 */
public class Logger {
    private static final String TAG = "Logger";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
