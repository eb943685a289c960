package com.qualerix.axr.phone.glassdevice.alignment;

/**
 * Process-wide optics setting of the connected glasses: 1, 2 or 3 for optical id A, B or C.
 */
public class QualerixSystem {
    private static volatile int HW_OPTICAL_TYPE = 1;

    public static void setHW_OPTICAL_TYPE(int hwOpticalType) {
        HW_OPTICAL_TYPE = hwOpticalType;
    }
}
