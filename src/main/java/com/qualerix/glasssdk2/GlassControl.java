/*
 * Wraps the shared GlassSDK singleton for one control session. Construction gets a native handle
 * from GlassControlInit, and most methods pass that handle and their arguments to the matching
 * GlassSDK call. Android key, touch, joystick and mouse events are turned into byte reports by
 * ReportMaker and sent through SetTouchReport. Firmware checks go to GlassVersionUtil, or to
 * GlassUpgrade on the deprecated paths. Release unregisters the listener and releases this control
 * from the SDK. onPause and onResume hand this object to the SDK's lifecycle hooks.
 */
package com.qualerix.glasssdk2;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class GlassControl {
    private final String TAG = "GLASS CONTROL";
    /**
     * Set from GlassSDK.GlassControlInit and passed to every SDK call that takes a handle. It is 0
     * until initialization runs.
     */
    private long NativeHandle = 0;
    private GlassSDK mGlassSDK;
    private Context mContext;
    private ReportMaker mReportMaker;
    /**
     * Set only by the listener constructor. Release passes it to unRegisterListener even when it
     * is still null.
     */
    private GlassStatusListener mListener = null;

    public enum DISPLAY_MODE {

        MODE_2D,
        MODE_3D
    }

    public GlassControl(Context context) {
        GlassControlInit(context);
    }

    @Deprecated
    public GlassControl(Context context, UsbDevice device) {
        GlassControlInit(context);
    }

    public GlassControl(Context context, GlassStatusListener listener) {
        GlassControlInit(context);
        mListener = listener;
        // Registration comes after GlassControlInit because mGlassSDK is assigned there.
        mGlassSDK.registerListener(mListener);
    }

    /**
     * This method is public, so it can be called again. Each call asks GlassSDK for a new handle
     * and replaces NativeHandle.
     */
    public void GlassControlInit(Context context) {
        Log.d(TAG, "create Glass Control");
        mGlassSDK = GlassSDK.getInstance(context);
        NativeHandle = mGlassSDK.GlassControlInit(this);
        mReportMaker = new ReportMaker();
        mContext = context;
    }

    public void Release() {
        Log.d(TAG, "release Glass Control");
        mGlassSDK.unRegisterListener(mListener);
        mGlassSDK.GlassControlRelease(this);
    }

    /**
     * Only logs. It does not call Release, so cleanup depends on an explicit Release call.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG, "finalize Glass Control");
    }

    public void onPause() {
        Log.d(TAG, "GlassControl onPause");
        mGlassSDK.onPause(this);
    }

    public void onResume() {
        Log.d(TAG, "GlassControl onResume");
        mGlassSDK.onResume(this);
    }

    public String GetFirmwareVersion() {
        return mGlassSDK.GetFirmwareVersion(NativeHandle);
    }

    public String GetHardwareVersion() {
        return mGlassSDK.GetHardwareVersion(NativeHandle);
    }

    /**
     * reboot the glass.
     */
    public void GlassReboot() {
        // The no-argument form reboots with mode 0.
        mGlassSDK.GlassReboot(NativeHandle, 0);
    }

    public void GlassReboot(int mode) {
        mGlassSDK.GlassReboot(NativeHandle, mode);
    }

    /**
     * Picks the reboot mode from the device name. A 9211 name such as "Qualerix Max Pro" gets
     * 0x03, and an MCU name such as "Qualerix Air" gets 0xb0. Any other device returns false
     * without a reboot.
     */
    public boolean SwitchToUpdateMode(UsbDevice device) {
        if (DeviceUtil.is9211(device)) {
            Log.d(TAG, "switch to 9211");
            return mGlassSDK.GlassReboot(NativeHandle, 0x03);
        } else if (DeviceUtil.isMCU(device)) {
            Log.d(TAG, "switch to mcu");
            return mGlassSDK.GlassReboot(NativeHandle, 0xb0);
        }
        return false;
    }

    /**
     * set the display mode of the glasses,2d or 3d
     */
    public boolean GlassSetDisplayMode(DISPLAY_MODE mode) {
        int param;
        // Only MODE_2D maps to 0. MODE_3D, and also null because null is not equal to MODE_2D, map
        // to 1.
        if (mode == DISPLAY_MODE.MODE_2D)
            param = 0;
        else param = 1;
        return mGlassSDK.GlassSetDisplayMode(NativeHandle, param);
    }

    /**
     * set the glasses in 3d mode
     */
    @Deprecated
    public boolean Set3DMode() {
        return GlassSetDisplayMode(DISPLAY_MODE.MODE_3D);
    }

    /**
     * set the glasses in 2d mode
     */
    @Deprecated
    public boolean Set2DMode() {
        return GlassSetDisplayMode(DISPLAY_MODE.MODE_2D);
    }

    /**
     * set display brightness.
     */
    public boolean SetBrightness(int value) {
        // The single-argument form targets id 0. GetBrightness() below uses the same default.
        return mGlassSDK.SetBrightness(NativeHandle, 0, value);
    }

    public boolean SetDisplayTimeout(int timeout) {
        return mGlassSDK.SetDisplayTimeout(NativeHandle, timeout);
    }

    public boolean SetBrightness(int id,int value) {
        return mGlassSDK.SetBrightness(NativeHandle, id , value);
    }


    public int GetBrightness() {
        return mGlassSDK.GetBrightness(NativeHandle, 0);
    }

    public int GetBrightness(int id) {
        return mGlassSDK.GetBrightness(NativeHandle, id);
    }

    /**
     * get the usb permission status
     */
    public int GetPermission() {
        return mGlassSDK.GetPermission(NativeHandle);
    }

    /**
     * get the glass display mode, 2D or 3D
     */
    public int GetDisplayMode() {
        return mGlassSDK.GetDisplayMode(NativeHandle);
    }

    /**
     * get the glass vendor id
     */
    public int GetVendorId() {
        return mGlassSDK.GetVendorId(NativeHandle);
    }

    /**
     * get the glass product id
     */
    public int GetProductId() {
        return mGlassSDK.GetProductId(NativeHandle);
    }

    /**
     * get the glass product name
     */
    public String GetProductName() {
        return mGlassSDK.GetProductName(NativeHandle);
    }

    /**
     * get the glass's SN
     */
    public String GetSerialNumber() {
        return mGlassSDK.GetSerialNumber(NativeHandle);
    }

    public String GetPCBA() {
        return mGlassSDK.GetPCBA(NativeHandle);
    }

    public String GetTypeID() {
        return mGlassSDK.GetTypeID(NativeHandle);
    }

    public String GetSeed() {
        return mGlassSDK.GetSeed(NativeHandle);
    }

    public String GetOpticalID() {
        return mGlassSDK.GetOpticalID(NativeHandle);
    }

    public boolean GetVsyncStatus() {
        return mGlassSDK.GetVsyncStatus(NativeHandle);
    }

    public boolean SwitchIMUMode(int type, int frequency) {
        return mGlassSDK.SwitchIMUMode(NativeHandle, type, frequency);
    }
    /**
     * type imu type name
     * freq frequency
     */
    public boolean SwitchIMUMode(ImuMode type, int frequency) {
        // The enum ordinal is the value sent: ROTATION_VECTOR is 0, GAME_ROTATION_VECTOR is 1 and
        // RAW is 2. Reordering the constants changes what reaches the SDK.
        return mGlassSDK.SwitchIMUMode(NativeHandle, type.ordinal(), frequency);
    }

    /**
     * get the DP version.
     */
    public String GetDpVersion() {
        return mGlassSDK.GetDpVersion(NativeHandle);
    }

    /**
     * get the DP status.
     */
    public String GetDpStatus() {
        return mGlassSDK.GetDpStatus(NativeHandle);
    }

    // send unlock key
    public boolean Unlock(String key) {
        return mGlassSDK.Unlock(NativeHandle, key);
    }

    // compare the glass's firmware version with the target version
    public boolean CheckNewFirmware(UsbDevice device, String sdkVersion) {
        // Reads the current firmware version from the glasses, then leaves the comparison to
        // GlassVersionUtil for the given device.
        String firmwareVersion = GetFirmwareVersion();
        Log.d(TAG, "firmware version: " + firmwareVersion + " target version: " + sdkVersion);
        return GlassVersionUtil.CheckNewFirmware(device, firmwareVersion, sdkVersion);
    }

    public int FirmwareVersionCompare(UsbDevice device, String version1, String version2) {
        return GlassVersionUtil.FirmwareVersionCompare(device, version1, version2);
    }

    @Deprecated
    public boolean CheckNewFirmware() {
        String firmwareVersion = GetFirmwareVersion();
        String sdkVersion = GetSDKFirmwareVersion();
        Log.d(TAG, "firmware version: " + firmwareVersion + " target version: " + sdkVersion);
        // The bundled version is passed first. The method returns true only when the comparison of
        // (sdkVersion, firmwareVersion) is positive.
        int cmp = FirmwareVersionCompare(sdkVersion, firmwareVersion);
        return cmp > 0;
    }

    // prepare for upgrade; on success the glass is rebooted into update mode and true is returned
    @Deprecated
    public boolean UpgradeFirmware(GlassUpgradeListener listener, boolean forceUpdate) {
        // Because of short-circuit evaluation, forceUpdate skips CheckNewFirmware entirely.
        if (forceUpdate || CheckNewFirmware()) {
            String hwVersion = GetHardwareVersion();
            GlassUpgrade glassUpgrade = new GlassUpgrade(mContext);
            // Reboots only when prepareUpgrade succeeds, using 0xb0, the same mode
            // SwitchToUpdateMode uses for MCU devices. If preparation fails, false is returned and
            // no reboot happens.
            if (glassUpgrade.prepareUpgrade(hwVersion, listener)) {
                GlassReboot(0xb0);
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public boolean UpgradeFirmware(GlassUpgradeListener listener) {
        return UpgradeFirmware(listener, false);
    }

    // firmware version bundled with this SDK for the glass's hardware version
    @Deprecated
    public String GetSDKFirmwareVersion() {
        String hwVersion = GetHardwareVersion();
        // A new GlassUpgrade is made on each call to look up the bundled version for this hardware
        // version.
        GlassUpgrade glassUpgrade = new GlassUpgrade(mContext);
        return glassUpgrade.getSDKFirmwareVersion(hwVersion);
    }

    @Deprecated
    public int FirmwareVersionCompare(String version1, String version2) {
        return GlassUpgrade.FwVersionCompare(version1, version2);
    }

    public boolean SyncTimeStamp() {
        return mGlassSDK.SyncTimeStamp(NativeHandle);
    }

    /*
     * input:fileName :filename with the path
     * Return:true : writes successfully; false : writes fail
     */
    public boolean GlassWriteFile(String fileName) {
        return mGlassSDK.GlassWriteFile(NativeHandle, fileName);
    }

    /*
     * input:fileName :filename with the path
     */
    public boolean GlassReadFile(String fileName) {
        return mGlassSDK.GlassReadFile(NativeHandle, fileName);
    }

    /*
     * input:fileName :filename with the path
     * Return:true : delete successfully; false : delete fail
     */
    public boolean GlassDelFile(String fileName) {
        return mGlassSDK.GlassDelFile(NativeHandle, fileName);
    }

    /*
     * input:fileName :filename with the path
     * Return:true : file exists; false : file not exists
     */
    public boolean GlassSearchFile(String fileName) {
        return mGlassSDK.GlassSearchFile(NativeHandle, fileName);
    }

    /*
     * return the file list count
     */
    public int GlassListFile() {
        return mGlassSDK.GlassListFile(NativeHandle);
    }

    public String[] GlassListFileName() {
        return mGlassSDK.GlassListFileName(NativeHandle);
    }

    public long[] GlassGetTimeNano() {
        return mGlassSDK.GlassGetTimeNano(NativeHandle);
    }

    /**
     * Every inject method below ends up here, so each event becomes a single report sent through
     * the same SDK call.
     */
    public boolean SetTouchReport(byte[] report) {
        return mGlassSDK.SetTouchReport(NativeHandle, report);
    }

    public boolean injectMotionEvent(View view, MotionEvent event) {
        // This variant passes the view to ReportMaker along with the event. How coordinates are
        // mapped depends on ReportMaker.
        byte[] report = mReportMaker.makeTouchEvent(view, event);
        return SetTouchReport(report);
    }

    public boolean injectMotionEvent(MotionEvent event) {
        byte[] report = mReportMaker.makeTouchEvent(event);
        return SetTouchReport(report);
    }

    public boolean injectKeyEvent(KeyEvent event) {
        byte[] report = mReportMaker.makeKeyEvent(event);
        return SetTouchReport(report);
    }

    public boolean injectJoystickEvent(KeyEvent event) {
        byte[] report = mReportMaker.makeJoyStickEvent(event);
        return SetTouchReport(report);
    }

    public boolean injectMouseEvent(MotionEvent event) {
        byte[] report = mReportMaker.makeMouseEvent(event);
        return SetTouchReport(report);
    }

    /**
     * SwitchIMUMode sends the ordinal of these constants, so their order is part of the values
     * sent.
     */
    public enum ImuMode {

        ROTATION_VECTOR,
        GAME_ROTATION_VECTOR,
        RAW
    }
}
