/*
 * Rescales display density so that a layout 667 density units wide fills the real screen width.
 * setCustomDensity saves the original density and font ratio once in static fields. It registers a
 * callback that keeps the font ratio current, then writes the new values into both the
 * application's and the given context's display metrics. Other helpers report screen size, compute
 * an angle difference and hit-test a point against a child view.
 */
package com.qualerix.utils;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * 此用于将当前设备的dpi调整为一个正常的dpi，从ui层做适配
 */
public class DensityUtils {

    private static float sRoncompatDennsity; // 应用原始的 density
    private static float sRoncompatScaledDensity; // 应用原始的 scaledDensity，字体设置变化时更新

    /**
     * 使用 roncompatible density 替换掉手机真实的 density，并做到实时替换，以适配设计稿
     */
    public static void setCustomDensity(final Context activity) {

        final DisplayMetrics applicationDisplayMetrics = activity.getApplicationContext().getResources().getDisplayMetrics();

        // Zero means this is the first call. The originals are captured and the callback
        // registered only then, so later calls keep using the first density rather than one they
        // overwrote.
        if (sRoncompatDennsity == 0) {
            sRoncompatDennsity = applicationDisplayMetrics.density;
            sRoncompatScaledDensity = applicationDisplayMetrics.scaledDensity;

            //实时监听字体大小的设置
            final Context applicationContext = activity.getApplicationContext();
            applicationContext.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    if (newConfig != null && newConfig.fontScale > 0) {
                        // Only the saved ratio is updated here. Metrics changed earlier stay as
                        // they are until setCustomDensity runs again.
                        sRoncompatScaledDensity = applicationContext.getResources().getDisplayMetrics().scaledDensity;
                    }
                }

                @Override
                public void onLowMemory() {

                }
            });
        }

        // Example: a width of 1334 pixels gives density 2.0 and densityDpi 320. With an original
        // density of 3.0 and scaledDensity of 3.3, the ratio 1.1 gives scaledDensity 2.2.
        float targetDensity = applicationDisplayMetrics.widthPixels / 667f;
        float targetScaledDensity = targetDensity * (sRoncompatScaledDensity / sRoncompatDennsity);
        int targetDensityDpi = (int) (160 * targetDensity);
        applicationDisplayMetrics.density = targetDensity;
        applicationDisplayMetrics.densityDpi = targetDensityDpi;
        applicationDisplayMetrics.scaledDensity = targetScaledDensity;
        DisplayMetrics activityDisplayMetrics = activity.getResources().getDisplayMetrics();
        activityDisplayMetrics.density = targetDensity;
        activityDisplayMetrics.densityDpi = targetDensityDpi;
        activityDisplayMetrics.scaledDensity = targetScaledDensity;
    }

    /**
     * setCustomDensity changes only density fields, not pixel counts, so these methods return raw
     * pixel sizes either way.
     */
    public static int getWidth(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getHeight(Context c) {
        WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static Pair<Integer, Integer> getScreenSize(Context c) {
        WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return new Pair<>(outMetrics.widthPixels, outMetrics.heightPixels);
    }

    /**
     * 角度偏差计算
     *
     * @param cur    当前角度
     * @param target 目标角度
     * @return 偏差
     */
    public static float getDeviation(float cur, float target) {
        //同为正或负
        if (target > 0) {
            // Returns cur minus target. The exception is when the signs differ and that difference
            // has a size of 350 or more: then 360 is added or subtracted.
            if (cur > 0) {//正
                return cur - target;
            } else {//负
                float dffDirect = cur - target;
                if (Math.abs(dffDirect) < 360 - 10) {//直行为正常情况
                    return dffDirect;
                } else {
                    // Example: target 175 and cur -179 give -354, so the result is -179 + 360 -
                    // 175 = 6. Target 170 and cur -170 give -340, which is returned unchanged.
                    return cur + 180 + 180 - target;
                }
            }
        } else {
            if (cur < 0) {
                return cur - target;
            } else {
                float dffDirect = cur - target;
                if (Math.abs(dffDirect) < 360 - 10) {//直行为正常情况
                    return dffDirect;
                } else {
                    // Example: target -175 and cur 179 give 354, so the result is 179 - 360 + 175
                    // = -6. A target of exactly 0 also lands in this branch.
                    return cur + -180 + -180 - target;
                }
            }
        }
    }

    /**
     * 获取子控件相对某父控件的位置
     *
     * @param v        子控件
     * @param rootView 父控件
     * @return {x, y}
     */
    public static int[] locationInParent(View v, ViewGroup rootView) {
        // Adds each view's left and top, which are relative to its parent, while climbing until an
        // ancestor's id equals rootView's id. The root's own offset is not added. Scroll and
        // translation are ignored, and an ancestor that shares the root's id ends the climb early.
        int x = 0;
        int y = 0;

        while (v.getParent() != null) {
            x += v.getLeft();
            y += v.getTop();
            v = (View) v.getParent();
            if (v.getId() == rootView.getId()) {
                break;
            }
        }

        return new int[]{x, y};
    }


    /**
     * 子控件是否focus 1:获得焦点   -1：失去焦点  0：不变
     *
     * @param x         x点
     * @param y         y轴
     * @param v         子控件
     * @param rootViwe  childView的父布局，必须有id
     * @return 1、-1 或 0
     */
    public static int needCheckFocus(int x, int y, View v, ViewGroup rootViwe) {
        int[] location = locationInParent(v, rootViwe);
        int vWidth = v.getWidth();
        int vHeight = v.getHeight();
        boolean isInArea = false;//是否在区域
        // The bounds are strict. A child at (10, 20) sized 100 by 50 needs x from 11 to 109 and y
        // from 21 to 69.
        if (x > location[0] && x < location[0] + vWidth && y > location[1] && y < location[1] + vHeight) {
            isInArea = true;
        }
        // The view's selected state carries over between calls. The method returns 1 or -1 only
        // when that state changes, and 0 otherwise.
        if (!v.isSelected() && isInArea) {
            v.setSelected(true);
            v.requestFocus();
            return 1;
        } else if (v.isSelected() && !isInArea) {
            v.setSelected(false);
            v.clearFocus();
            return -1;
        }
        return 0;
    }

    /**
     * Integer division happens before the result widens to float, so maxX 5 and zeroX 1 give 1.0,
     * not 1.5.
     */
    public static float[] getMidLocation(int zeroX, int zeroY, int maxX, int maxY) {
        return new float[]{
                maxX / 2 - zeroX,
                maxY / 2 - zeroY
        };
    }

}
