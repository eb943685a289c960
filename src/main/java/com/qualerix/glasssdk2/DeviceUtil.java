/*
 * Classifies USB glasses devices in two ways: by the product-name string, into a 9211 family or an
 * MCU family, and by vendor/product id against a fixed table. isMCU calls is9211 first, so a name
 * that matches both families counts only as 9211. isSupportedDevice scans the vid-to-pid table
 * that getSupportedDevices rebuilds on every call.
 */
package com.qualerix.glasssdk2;

import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceUtil {

    public static final String PRODUCT_AIR_NAME_HEADER = "Qualerix Air";
    public static final String PRODUCT_AIR_PRO_NAME_HEADER = "Qualerix Air Pro";
    public static final String PRODUCT_QUALERIX_MAX = "Qualerix Max";
    public static final String PRODUCT_QUALERIX_MAXPro = "Qualerix Max Pro";
    public static final String PRODUCT_QUALERIX_AIRPRO2 = "Qualerix Air Pro+";
    public static final String PRODUCT_GLASSII_NAME_HEADER1 = "Kenobi";
    public static final String PRODUCT_GLASSII_NAME_HEADER2 = "Glass II";
    public static final String PRODUCT_QUALERIX_GLASS_NAME_HEADER = "Qualerix";
    public static final String PRODUCT_QUALERIX_CAMERA_HEADER = "ROKIDCAM";

    private static final int VENDOR_ID_QUALERIX_GLASS_MCU = 1155;
    private static final int PRODUCT_ID_QUALERIX_GLASS_MCU = 57105;
    private static final int VENDOR_ID_QUALERIX_GLASS_9211 = 1317;
    private static final int PRODUCT_ID_QUALERIX_GLASS_9211 = 42151;

    public static boolean isMCU(UsbDevice usbDevice) {
        String productName = usbDevice.getProductName();
        if (TextUtils.isEmpty(productName)) {
            return false;
        } else {
            // "Qualerix Air Pro+" starts with the "Qualerix Air" header, so without this check it
            // would also be reported as an MCU device.
            if (is9211(usbDevice)) {
                return false;
            }
            // Air and Air Pro are prefix matches, so any suffix passes. Max and Kenobi must match
            // exactly, so "Qualerix Max Pro" fails here even without the 9211 check.
            return productName.startsWith(PRODUCT_AIR_NAME_HEADER) || productName.startsWith(PRODUCT_AIR_PRO_NAME_HEADER) ||
                    productName.equals(PRODUCT_QUALERIX_MAX) || productName.equals(PRODUCT_GLASSII_NAME_HEADER1);
        }
    }

    public static boolean is9211(UsbDevice device) {
        String productName = device.getProductName();
        if (TextUtils.isEmpty(productName)) {
            return false;
        } else {
            // The concatenation gives the same string as PRODUCT_QUALERIX_AIRPRO2, "Qualerix Air
            // Pro+". Both names must match exactly.
            return productName.equals(PRODUCT_AIR_PRO_NAME_HEADER + "+") || productName.equals(PRODUCT_QUALERIX_MAXPro);
        }
    }

    public static boolean isSupportedDevice(int vid, int pid) {
        for (Map.Entry<Integer, int[]> entry: getSupportedDevices().entrySet()) {
            // The Integer key is unboxed, so this compares values. A vid missing from the table
            // never matches, and the method falls through to false.
            if (entry.getKey() != vid) {
                continue;
            }
            int[] pidList = entry.getValue();
            for (int id: pidList) {
                if (id == pid) return true;
            }
        }
        return false;
    }

    public static Map<Integer, int[]> getSupportedDevices() {
        // A new map is built on each call, so a caller changing the result does not affect later
        // lookups. Insertion order puts the 9211 entry first.
        Map<Integer, int[]> devices = new LinkedHashMap<>();
        int[] pids9211 = {PRODUCT_ID_QUALERIX_GLASS_9211};
        devices.put(VENDOR_ID_QUALERIX_GLASS_9211, pids9211);
        int[] pidsMCU = {PRODUCT_ID_QUALERIX_GLASS_MCU};
        devices.put(VENDOR_ID_QUALERIX_GLASS_MCU, pidsMCU);
        return devices;
    }
}
