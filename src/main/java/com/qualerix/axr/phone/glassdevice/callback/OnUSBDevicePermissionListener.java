/*
 * Both the granted and the refused outcome name the UsbDevice that the permission request
 * concerned.
 */
package com.qualerix.axr.phone.glassdevice.callback;

import android.hardware.usb.UsbDevice;

/**
 * 进行usb设备授权通知
 */
public interface OnUSBDevicePermissionListener {
    void onUSBDevicePermissionConfirm(final UsbDevice usbDevice);
    void onUSBDevicePermissionCanceled(final UsbDevice usbDevice);
}
