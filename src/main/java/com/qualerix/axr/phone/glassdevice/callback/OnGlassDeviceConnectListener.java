/*
 * Callback pair for a glass device's connection; only connecting passes the UsbDevice.
 */
package com.qualerix.axr.phone.glassdevice.callback;

import android.hardware.usb.UsbDevice;

public interface OnGlassDeviceConnectListener {
    void onGlassDeviceConnected(final UsbDevice glassDevice);
    void onGlassDeviceDisconnected();
}
