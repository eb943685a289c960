package com.qualerix.axr.phone.glassdevice.hw.listener;

/**
 * Hardware input callbacks. Key methods receive a KeyEventType value; slide methods receive no
 * argument.
 */
public interface RKKeyListener {
    /**
     * 电源键状态
     *
     * @param type 见{@link KeyEventType}
     */
    void onPowerKeyEvent(@KeyEventType int type);

    /**
     * 触控点击状态
     *
     * @param type 见{@link KeyEventType}
     */
    void onTouchKeyEvent(@KeyEventType int type);

    /**
     * 返回键状态
     *
     * @param type 见{@link KeyEventType}
     */
    void onBackKeyEvent(@KeyEventType int type);

    /**
     * 滑动向前
     */
    void onTouchSlideForward();

    /**
     * 滑动向后
     */
    void onTouchSlideBack();
}
