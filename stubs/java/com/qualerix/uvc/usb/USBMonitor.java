/*
 * Stand-in for the UVC camera library (native driver): gives access to USB devices, and a
 * UsbControlBlock opens one and holds its connection for the camera handler.
 */
package com.qualerix.uvc.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class USBMonitor {
    private static final String TAG = "USBMonitor";
    private final UsbManager mUsbManager;

    public USBMonitor(Context context) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public static class UsbControlBlock {
        private final UsbDevice mDevice;
        private final UsbDeviceConnection mConnection;

        /**
         * Opens the device at once; the connection stays null when it cannot be opened.
         */
        public UsbControlBlock(USBMonitor monitor, UsbDevice device) {
            mDevice = device;
            mConnection = device == null ? null : monitor.mUsbManager.openDevice(device);
            Log.i(TAG, "UsbControlBlock " + (device == null ? null : device.getDeviceName()) + " opened: " + (mConnection != null));
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        public UsbDeviceConnection getConnection() {
            return mConnection;
        }
    }
}
