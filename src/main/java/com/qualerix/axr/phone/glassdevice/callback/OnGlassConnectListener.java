/*
 * Callbacks for attaching and detaching a glass device and its camera; only the connect events
 * carry the UsbDevice.
 */
package com.qualerix.axr.phone.glassdevice.callback;

import android.hardware.usb.UsbDevice;

public interface OnGlassConnectListener  {
    void onGlassConnected(final UsbDevice usbDevice);

    void onGlassDisconnected();

    void onGlassCameraConnected(final UsbDevice usbDevice);

    void onGlassCameraDisConnected();
}
