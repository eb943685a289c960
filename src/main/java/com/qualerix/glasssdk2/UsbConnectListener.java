/*
 * Holds the VID and PID filter and the connected flag that UsbConnectHelper checks, and passes
 * connect and disconnect on to a wrapped legacy listener when one is set.
 */
package com.qualerix.glasssdk2;

import android.hardware.usb.UsbDevice;

public class UsbConnectListener{
    //默认VID PID = 0 为不区分此项

    public int PID = 0;
    public int VID = 0;
    /**
     * UsbConnectHelper sets and clears this flag; it gates onConnect and the disconnect of
     * wildcard-PID listeners.
     */
    public boolean mConnected = false;
    public UsbConnectHelper.onConnectListener mOldListener = null;

    public UsbConnectListener(){
        VID = 0;
        PID = 0;
    }
    public UsbConnectListener(int mVid,int mPid){
        VID = mVid;
        PID = mPid;
    }

    public void onConnect(UsbDevice usbDevice){
        if(mOldListener != null)
            mOldListener.onConnect(usbDevice);
    }
    public void onDisconnect(UsbDevice usbDevice){
        if(mOldListener != null)
            mOldListener.onDisConnect(usbDevice);
    }
}
