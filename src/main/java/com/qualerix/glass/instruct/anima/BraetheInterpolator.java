/*
 * Breathing-style interpolator. The input is scaled by 6 and rises along a sine from 0 to 1 over
 * the first third, then falls back over the remaining two thirds. At input 1 neither branch
 * matches, so the result is 0.
 */
package com.qualerix.glass.instruct.anima;

import android.animation.TimeInterpolator;

/**
 * 捕音状态动画的插值器
 */
public class BraetheInterpolator implements TimeInterpolator {

    private float RATIO = 1f / 3;
    private int PERIOD = 6;
    private int CYCLES = 1;
    private float PI = 3.1416f;

    @Override
    public float getInterpolation(float input) {
        float result = 0;
        input = input * PERIOD;
        if (input >= (CYCLES - 1) * PERIOD && input < (CYCLES - (1 - RATIO)) * PERIOD) {// input 在 微膨胀时间周期内
            result = (float) (0.5 + 0.5 * Math.sin((PI / (PERIOD * RATIO)) * (input - RATIO * PERIOD / 2 - (CYCLES - 1) * PERIOD)));// 微膨胀正弦周期中的 峰值 （波峰在周期中心点）
        } else if (input >= (CYCLES - (1 - RATIO)) * PERIOD && input < CYCLES * PERIOD) {// input 在 微缩小时间周期内
            result = (float) (0.5 + 0.5 * Math.sin((PI / (PERIOD * (1 - RATIO))) * (input - (3 - RATIO) * PERIOD / 2 - (CYCLES - 1) * PERIOD)));// 微缩小正弦周期中的 谷底 （波谷在周期中心点）
            // Worked example: at input 2/3 (scaled 4) the sine gives 0.5, and squaring turns it
            // into 0.25. The fall is therefore faster at first and flattens out as it nears 0.
            result = (float) Math.pow(result, 2);// 减弱缩小的效果、导数平方、随着x接近1、导数接近0
        }
        return result;
    }

}
