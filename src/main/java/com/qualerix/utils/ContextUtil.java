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
        // Nothing hands the Application in, so ask the process's ActivityThread for it; the last
        // one found is kept for when no ActivityThread is there.
        try {
            Application application = Reflector.on("android.app.ActivityThread").method("currentApplication").call();
            if (application != null) {
                sApplication = application;
            }
        } catch (ReflectorException e) {
            e.printStackTrace();
        }
        return sApplication;
    }
}
