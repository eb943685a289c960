/*
 * Key codes for glass buttons, kept in class files but not visible through runtime reflection.
 */
package com.qualerix.axr.phone.glassdevice.hw;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RKGlassKeycode {
    int GLASS_KEYCODE_POWER_COMMON = 1;
    int GLASS_KEYCODE_POWER = 4;
    int GLASS_KEYCODE_BACK = 16;
}
