/*
 * Holds the USB vendor and product ids that identify the AR glasses, a preference key, storage
 * paths and integer status codes numbered 0 to 7.
 */
package com.qualerix.axr.phone.glassdevice;

import android.os.Environment;

import java.io.File;

/**
 * Define some needed constants
 */
public interface Constant {
    /**
     * vendor id of AR Glasses USB device
     */
    int QUALERIX_USB_VENDOR_ID = 0x04D2;

    /**
     * product id of AR Glasses USB device
     */
    int QUALERIX_USB_PRODUCT_ID = 0x162E;

    String KEY_USB_SN = "key_usb_sn";

    /**
     * Interface fields are resolved once, when Constant is first initialized, so later storage
     * changes are not reflected.
     */
    String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
    String DCIM_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    String PICTURE_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    /**
     * The public DCIM path with a "Camera" folder appended.
     */
    String CAMERA_DIR = DCIM_DIR + File.separator + "Camera";

    /**
     * Each status has a distinct value from 0 to 7.
     */
    int BINARY_STATUS_IDLE = 0;
    int BINARY_STATUS_PIC_DECOMPRESS = 1;
    int BINARY_STATUS_FEATURE_EXTRACTION = 2;
    int BINARY_STATUS_SAVING = 3;
    int BINARY_STATUS_PAUSE = 4;
    int BINARY_STATUS_DONE = 5;
    int BINARY_STATUS_IMPORTING = 6;
    int BINARY_STATUS_IMPORT_DONE = 7;
}
