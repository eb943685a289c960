package com.qualerix.uxr.base.util;

import android.content.Context;

/**
 * The app's own label and icon, for the run notification.
 */
public class AppUtils {

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The icon's resource id, 0 when the app has none.
     */
    public static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }
}
