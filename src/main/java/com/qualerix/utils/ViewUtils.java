/*
 * Helpers that inflate a layout without a parent and read the default display's size in pixels.
 */
package com.qualerix.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class ViewUtils {

    public static View inflate(Context context, int layoutId) {
        // With a null root, the layout_ attributes on the layout's root view are ignored.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }

    public static Pair<Integer, Integer> getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        // The Pair is (width, height) in pixels, as the display metrics report them.
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        return new Pair<Integer, Integer>(screenWidth, screenHeight);
    }
}
