package com.qualerix.axr.phone.glassdevice;

import android.view.MotionEvent;

import com.qualerix.axr.phone.glassdevice.callback.OnGlassDeviceConnectListener;
import com.qualerix.axr.phone.glassdevice.callback.OnUSBDevicePermissionListener;
import com.qualerix.axr.phone.glassdevice.hw.GlassConfig;
import com.qualerix.axr.phone.glassdevice.hw.GlassInfo;
import com.qualerix.axr.phone.glassdevice.hw.GlassKeyEvent;
import com.qualerix.axr.phone.glassdevice.hw.GlassSensorListener;
import com.qualerix.axr.phone.glassdevice.hw.listener.RKKeyListener;
import com.qualerix.glasssdk2.GlassControl;

/**
 * Phone-side control of the glasses: connection lifecycle, display mode and brightness, input
 * injection, IMU and key listeners, and the OST file store. Brightness uses one scale for both get
 * and set: 0 selects auto, and 1 to 5 run from lowest to highest. Boolean results report whether
 * the call succeeded. requestUSBDevicePermission returns whether the request was made, not whether
 * permission was granted. The OST calls address files by key, except glassOSTWriteFile, which
 * takes a path on the phone. glassOSTListFileCount and glassOSTListFileName describe the same
 * store. The rate passed to switchIMUMode is in hertz. Call onResume and onPause from the host's
 * matching lifecycle callbacks; deInit pairs with init.
 */
public interface IRKGlassDevice {
    /**
     * init glass device
     */
    void init(OnGlassDeviceConnectListener callback);

    /**
     * deinit glass device
     */
    void deInit();

    /**
     * set usb device permission request callback
     *
     * @param usbDevicePermissionCallback usb device permission request callback
     */
    void setUSBDevicePermissionCallback(OnUSBDevicePermissionListener usbDevicePermissionCallback);

    /**
     * set glass device config
     *
     * @param glassConfig glass device config
     */
    void setGlassConfig(GlassConfig glassConfig);

    /**
     * get glass sn code
     *
     * @return glass sn code
     */
    String getHWOpticalId();

    /**
     * get information of hardware glasses
     *
     * @return information of hardware glasses
     */
    GlassInfo getGlassInfo();

    /**
     * get current display mode
     *
     * @return {@link RKGlassDevice.GlassDisplayMode}
     */
    RKGlassDevice.GlassDisplayMode getDisplayMode();

    /**
     * set display mode
     *
     * @param glassDisplayMode {@link RKGlassDevice.GlassDisplayMode}
     * @return true if set success else false
     */
    boolean setDisplayMode(RKGlassDevice.GlassDisplayMode glassDisplayMode);

    /**
     * get glass display brightness
     *
     * @return 0：auto mode 1：lowest brightness - 5：highest brightness
     */
    int getBrightness();

    /**
     * Set glasses screen brightness
     *
     * @param brightness Brightness level corresponding to the getBrightness.
     * @return true if set success else false
     */
    boolean setBrightness(int brightness);

    /**
     * inject motion event to glass screen
     *
     * @return true if inject success else false
     */
    boolean injectMotionEvent(MotionEvent e);

    /**
     * set sensor listener for gyroscope, accelerometer
     *
     * @param glassSensorListener sensor listener for gyroscope, accelerometer
     */
    void setGlassSensorListener(GlassSensorListener glassSensorListener);

    /**
     * set glass key processor
     *
     * @param rkKeyProcessor glass key processor
     */
    void setRKKeyProcessor(GlassKeyEvent rkKeyProcessor);

    /**
     * set RK key listener
     *
     * @param rkKeyListener RK key listener
     */
    void setRkKeyListener(RKKeyListener rkKeyListener);

    /**
     * Switch the IMU working status and frequency.
     *
     * @param imuMode      Imu working mode.
     * @param freq         Rate(Hz)
     * @return Whether the setting is successful.
     */
    boolean switchIMUMode(GlassControl.ImuMode imuMode, int freq);


    /**
     * Search the file with the specified name in the glasses OST.
     *
     * @param fileKeyName The key of the file to be searched.
     * @return true if search success else false.
     */
    boolean glassOSTSearchFile(String fileKeyName);

    /**
     * Save the file to the glasses OST.
     *
     * @param localFilePath The currently saved file path on the phone.
     * @return true if write success else false.
     */
    boolean glassOSTWriteFile(String localFilePath);

    /**
     * Read the file from glasses OST to current path.
     *
     * @param fileKeyName The key of the file to be read.
     * @return true if read success else false.
     */
    boolean glassOSTReadFile(String fileKeyName);

    /**
     * Delete file based on key.
     *
     * @param fileKeyName The key of the file to be deleted.
     * @return true if delete success else false.
     */
    boolean glassOSTDelFile(String fileKeyName);

    /**
     * Get the number of files in the glasses OST.
     */
    int glassOSTListFileCount();

    /**
     * Get a list of all file names in glasses OST.
     */
    String[] glassOSTListFileName();

    /**
     * Called when the lifecycle is OnResume.
     */
    void onResume();

    /**
     * Called when the lifecycle is OnPause.
     */
    void onPause();

    /**
     * Requests USB device permission if you are using a URBAX board.
     *
     * @return true(successfully requested) or false(failed to request)
     */
    boolean requestUSBDevicePermission();
}
