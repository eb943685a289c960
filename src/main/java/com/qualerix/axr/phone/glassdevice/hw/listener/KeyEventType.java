/*
 * Integer codes for single, double and long clicks; the annotation exists only in source, so
 * callers receive plain ints.
 */
package com.qualerix.axr.phone.glassdevice.hw.listener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface KeyEventType {
    /**单击**/
    int SINGLE_CLICK = 1;
    /**双击**/
    int DOUBLE_CLICK = 2;
    /**长点击**/
    int LONG_CLICK = 3;
}
