package com.qualerix.uxr.mobile.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DensityUtils {

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     *
     * @param context the context
     * @param dpValue the dp value
     * @return the int
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to nearest; e.g. 10 dp at density 2.75 gives 27.5
        // + 0.5 = 28.
        return (int) (dpValue * getDensity(context) + 0.5f);
    }

    public static float getDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.density;
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getRealSize reports the full display in pixels, including areas taken by system bars.
        wm.getDefaultDisplay().getRealSize(point);
        return point;
    }
}
