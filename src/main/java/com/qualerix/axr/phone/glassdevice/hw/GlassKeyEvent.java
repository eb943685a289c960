/*
 * Contract for turning glass key presses, touch gestures and touch press states into calls on an
 * RKKeyListener, configured by a GlassConfig given through init or the setters.
 */
package com.qualerix.axr.phone.glassdevice.hw;

import com.qualerix.axr.phone.glassdevice.hw.listener.RKKeyListener;

public interface GlassKeyEvent {
    void init(final GlassConfig glassConfig, final RKKeyListener keyListener);
    void setRKKeyListener(final RKKeyListener keyListener);
    void setGlassConfig(final GlassConfig glassConfig);
    void onKeyPress(int keycode, final boolean down);
    void onTouchEvent(int gesture, int distance);
    void onTouchPress(int status);
}
