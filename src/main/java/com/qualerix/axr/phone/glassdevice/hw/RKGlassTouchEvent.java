/*
 * Gesture codes for glass touch input; CLASS retention keeps the annotation out of runtime
 * reflection.
 */
package com.qualerix.axr.phone.glassdevice.hw;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RKGlassTouchEvent {
    int SHORT_PRESS = 2;
    int LONG_PRESS = 3;
    int FORWARD_SLIDE = 4;
    int BACKWARD_SLIDE = 5;
}
