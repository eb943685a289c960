package com.qualerix.axr.phone.glassdevice.util;

import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

public class RKDeviceUtil {
    public static final String PRODUCT_AIR_NAME_HEADER = "Qualerix Air";
    public static final String PRODUCT_AIR_PRO_NAME_HEADER = "Qualerix Air Pro";
    public static final String PRODUCT_QUALERIX_AIRPRO2 = "Qualerix Air Pro+";
    public static final String PRODUCT_QUALERIX_MAX = "Qualerix Max";
    public static final String PRODUCT_QUALERIX_MAXPro = "Qualerix Max Pro";
    public static final String PRODUCT_QUALERIX_CAMERA_HEADER = "ROKIDCAM";
    public static final String PRODUCT_GLASSII_NAME_HEADER1 = "Kenobi";
    public static final String PRODUCT_GLASSII_NAME_HEADER2 = "Glass II";
    public static final String PRODUCT_QUALERIX_GLASS_NAME_HEADER = "Qualerix";

    /**
     * Matches on product-name prefix, case-sensitively, and a null or empty name never matches.
     * Any name starting with PRODUCT_QUALERIX_GLASS_NAME_HEADER passes, which includes the Air and
     * Max names.
     */
    public static boolean isQualerixGlassDevice(UsbDevice usbDevice) {
        String productName = usbDevice.getProductName();
        if (TextUtils.isEmpty(productName)) {
            return false;
        } else if (productName.startsWith(PRODUCT_AIR_NAME_HEADER)
                || productName.startsWith(PRODUCT_GLASSII_NAME_HEADER1)
                || productName.startsWith(PRODUCT_GLASSII_NAME_HEADER2)
                || productName.startsWith(PRODUCT_QUALERIX_GLASS_NAME_HEADER)
                || productName.startsWith(PRODUCT_QUALERIX_AIRPRO2)) {
            return true;
        }
        return false;
    }

    /**
     * Names matching PRODUCT_QUALERIX_AIRPRO2 or PRODUCT_QUALERIX_MAXPro also pass isQualerixGlassDevice,
     * so one device can report as both glasses and camera.
     */
    public static boolean isQualerixCameraDevice(UsbDevice usbDevice) {
        String productName = usbDevice.getProductName();
        if (TextUtils.isEmpty(productName)) {
            return false;
        } else if (productName.startsWith(PRODUCT_QUALERIX_CAMERA_HEADER)
                || productName.startsWith(PRODUCT_QUALERIX_AIRPRO2)
                || productName.startsWith(PRODUCT_QUALERIX_MAXPro)) {
            return true;
        }

        return false;
    }
}
