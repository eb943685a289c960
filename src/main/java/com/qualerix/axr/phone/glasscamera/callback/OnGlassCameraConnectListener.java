package com.qualerix.axr.phone.glasscamera.callback;

import android.hardware.usb.UsbDevice;

/**
 * USB Camera Connected managed
 */
public interface OnGlassCameraConnectListener {
    /**
     *  AR Glasses UVC Camera has been connected
     *
     * @param device USB device interface for AR Glasses UVC Camera
     */
    void onGlassCameraConnected(UsbDevice device);

    /**
     * AR Glasses UVC Camera has been disconnected
     */
    void onGlassCameraDisconnected();
}
