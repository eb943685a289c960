package com.qualerix.utils;

import android.app.Application;
import android.content.Context;

import com.qualerix.utils.exception.ReflectorException;

/**
 * Gives the running Application's context to code that has none at hand.
 */
public class ContextUtil {
    private static Application sApplication;

    public static Context getApplicationContext() {
        if (sApplication == null) {
            // Nothing hands the Application in, so ask the process's ActivityThread for it.
            try {
                sApplication = Reflector.on("android.app.ActivityThread").method("currentApplication").call();
            } catch (ReflectorException e) {
                e.printStackTrace();
            }
        }
        return sApplication;
    }
}
