package com.qualerix.axr.phone.glassdevice;

import com.qualerix.axr.phone.glassdevice.callback.OnGlassConnectListener;
import com.qualerix.axr.phone.glassdevice.callback.OnUSBCameraPermissionListener;
import com.qualerix.axr.phone.glassdevice.callback.OnUSBDevicePermissionListener;

/**
 * internal use only
 */
interface IRKUSBConnectManager {
    /**
     * set usb device permission request callback
     *
     * @param usbDevicePermissionCallback usb device permission request callback
     */
    void setUSBDevicePermissionCallback(OnUSBDevicePermissionListener usbDevicePermissionCallback);

    /**
     * set usb camera permission request callback
     *
     * @param usbCameraPermissionCallback usb camera permission request callback
     */
    void setUSBCameraPermissionCallback(OnUSBCameraPermissionListener usbCameraPermissionCallback);

    /**
     * add glass connect listener
     *
     * @param glassConnectListener glass connect listener
     */
    void addGlassConnectCallback(OnGlassConnectListener glassConnectListener);

    /**
     * remove glass connect listener
     *
     * @param glassConnectListener glass connect listener
     */
    void removeGlassConnectCallback(OnGlassConnectListener glassConnectListener);


    /**
     * Requests USB camera permission if you are using a URBAX board.
     *
     * @return true(successfully requested) or false(failed to request)
     */
    boolean requestUSBCameraPermission();


    /**
     * Requests USB device permission if you are using a URBAX board.
     *
     * @return true(successfully requested) or false(failed to request)
     */
    boolean requestUSBDevicePermission();
}
