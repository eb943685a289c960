/*
 * Reports the outcome of a USB camera permission request; both outcomes carry the device.
 */
package com.qualerix.axr.phone.glassdevice.callback;

import android.hardware.usb.UsbDevice;

public interface OnUSBCameraPermissionListener {
    void onUSBCameraPermissionConfirmed(UsbDevice usbDevice);

    void onUSBCameraPermissionCanceled(UsbDevice usbDevice);
}
