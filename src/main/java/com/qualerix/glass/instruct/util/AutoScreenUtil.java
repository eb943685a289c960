package com.qualerix.glass.instruct.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Adapts "pt" units to the screen width: a layout designed designWidth pt wide fills the width.
 */
public class AutoScreenUtil {

    public static void adaptWidth(Resources resources, int designWidth) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 1pt = xdpi / 72 px, so designWidth pt = widthPixels
        metrics.xdpi = metrics.widthPixels * 72f / designWidth;
    }
}
