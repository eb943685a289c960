/*
 * Process-wide entry point that opens the glasses' USB HID interface and hands its file descriptor
 * to two native handles, one for events and one for control, which are created once in the
 * constructor. UsbConnectHelper calls onConnect and onDisconnect on this object. Callers take a
 * handle through GlassEventInit or GlassControlInit and give it back through the matching Release
 * or onPause. mUserList counts users: the first one re-registers with the helper, and when the
 * list empties the helper is unregistered and both native handles and the USB connection are
 * closed. GlassStatusListener objects hear onConnect through a main-thread Handler and
 * onDisconnect directly.
 */
package com.qualerix.glasssdk2;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlassSDK extends UsbConnectListener{
    private static final String TAG = "GLASS SDK";
    private Context mContext;
    private UsbConnectHelper mUsbConnectHelper;
    /**
     * Set true only after both native opens succeed; read on the main-thread Handler as well as on
     * the caller's thread.
     */
    private AtomicBoolean isConnected;
    private long mGlassEventNativeHandle;
    private long mGlassControlNativeHandle;
    private List<GlassStatusListener> mStatusListenerList;
    /**
     * Objects currently holding a handle; when it becomes empty, the device is released.
     */
    private List<Object> mUserList;
    private UsbManager mUsbManager;
    private UsbDeviceConnection mConnection;
    private int mConnectionFD;
    /**
     * Index of the claimed HID interface, used by onDisconnect to release it.
     */
    private int mIndex;
    private static GlassSDK mInstance;

    /**
     * Delivers onConnect on the main thread. At delivery it rechecks that the device is still
     * connected and the listener still registered, so a disconnect or unRegisterListener during
     * the 10 ms delay suppresses the call.
     */
    private Handler EventHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            synchronized (mStatusListenerList) {
                if (isConnected.get()) {
                    if(mStatusListenerList.contains(msg.obj))
                        ((GlassStatusListener)msg.obj).onConnect();
                }
            }
        }
    };

    /**
     * Lazily creates the single instance. The Context from the first call is kept and later
     * contexts are ignored.
     */
    public static synchronized GlassSDK getInstance(Context context) {
        if(mInstance == null) {
            Log.d(TAG,"Create Glass SDK instance");
            mInstance = new GlassSDK(context);
        }
        return mInstance;
    }

    //  Call GlassEventNativeInit and GlassControlNativeInit
    private GlassSDK(Context context) {
        // The native library must load before the Init calls below, which create the handle values
        // this instance returns from then on.
        System.loadLibrary("GlassSDK");
        mContext = context;
        mGlassEventNativeHandle = GlassEventNativeInit();
        mGlassControlNativeHandle = GlassControlNativeInit();
        mUsbConnectHelper = UsbConnectHelper.getInstance(context);
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        isConnected = new AtomicBoolean(false);
        mStatusListenerList = new CopyOnWriteArrayList<GlassStatusListener>();
        mUserList = new CopyOnWriteArrayList<Object>();
        // Sets the VID field inherited from UsbConnectListener before register(this), so it is
        // already set when the helper holds this listener.
        VID = 0x04D2;
        mUsbConnectHelper.register(this);
    }

    /**
     * Returns the event handle and records the caller; registration with the helper is renewed
     * only when no user was present. An object that calls both Init methods is counted once, since
     * they share mUserList.
     */
    public long GlassEventInit(Object object){
        synchronized (mUserList) {
            if (mUserList.isEmpty()) {
                mUsbConnectHelper.register(this);
            }
            if (!mUserList.contains(object)) {
                mUserList.add(object);
            }
            return mGlassEventNativeHandle;
        }
    }

    /**
     * Same as GlassEventInit but returns the control handle.
     */
    public long GlassControlInit(Object object){
        synchronized (mUserList) {
            if (mUserList.isEmpty()) {
                mUsbConnectHelper.register(this);
            }
            if (!mUserList.contains(object)) {
                mUserList.add(object);
            }
            return mGlassControlNativeHandle;
        }
    }

    /**
     * Drops the caller. When no users remain, it unregisters from the helper, clears isConnected,
     * closes both native handles and closes the USB connection. The handle values stay in their
     * fields and are returned again by a later Init; only finalize calls the native Release.
     */
    public void GlassEventRelease(Object object){
        synchronized (mUserList) {
            if (mUserList.contains(object)) {
                mUserList.remove(object);
            }
            // Teardown also runs when the list was already empty, for example after a second
            // release by the same object.
            if (mUserList.isEmpty()) {
                mUsbConnectHelper.unRegister(this);
                isConnected.set(false);
                GlassEventNativeClose(mGlassEventNativeHandle);
                GlassControlNativeClose(mGlassControlNativeHandle);
                if(mConnection != null){
                    mConnection.close();
                    mConnection = null;
                }
            }
        }
    }

    /**
     * Identical to GlassEventRelease; either one tears down both handles.
     */
    public void GlassControlRelease(Object object){
        synchronized (mUserList) {
            if (mUserList.contains(object)) {
                mUserList.remove(object);
            }
            if (mUserList.isEmpty()) {
                mUsbConnectHelper.unRegister(this);
                isConnected.set(false);
                GlassEventNativeClose(mGlassEventNativeHandle);
                GlassControlNativeClose(mGlassControlNativeHandle);
                if(mConnection != null){
                    mConnection.close();
                    mConnection = null;
                }
            }
        }
    }

    /**
     * Null and duplicate listeners are ignored. If the device is already connected, the new
     * listener gets onConnect through EventHandler after 10 ms.
     */
    public void registerListener(GlassStatusListener glassListener) {
        synchronized (mStatusListenerList) {
            if (glassListener != null && !mStatusListenerList.contains(glassListener)) {
                Log.d(TAG, "registerListener");
                mStatusListenerList.add(glassListener);
                if (isConnected.get()) {
                    Message message = new Message();
                    message.obj = glassListener;
                    EventHandler.sendMessageDelayed(message, 10);
                }
            }
        }
        // Runs on every call, outside the lock, including for null or duplicate listeners.
        mUsbConnectHelper.register(this);
    }

    /**
     * An unknown listener is ignored.
     */
    public void unRegisterListener(GlassStatusListener glassListener) {
        synchronized (mStatusListenerList) {
            if (mStatusListenerList.contains(glassListener)) {
                Log.d(TAG, "unRegisterListener");
                mStatusListenerList.remove(glassListener);
            }
        }
    }

    @Override
    public void onConnect(UsbDevice device) {
        Log.d(TAG, "onConnect");
        try{
            // Opens the device, claims the first interface of HID class with force set, and
            // records its index. If no interface is HID, mIndex keeps its previous value.
            mConnection = mUsbManager.openDevice(device);
            for(int i = 0; i < device.getInterfaceCount(); i++)
            {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    mConnection.claimInterface(usbInterface, true);
                    Log.d(TAG, "Open Usb Interface index: " + i);
                    mIndex = i;
                    break;
                }
            }
            // Both native handles are opened on the same file descriptor.
            mConnectionFD = mConnection.getFileDescriptor();
            GlassEventNativeOpen(mGlassEventNativeHandle, mConnectionFD);
            GlassControlNativeOpen(mGlassControlNativeHandle, mConnectionFD);

            // Set only after both opens; each current listener then gets its own delayed message.
            isConnected.set(true);
            synchronized (mStatusListenerList) {
                for (GlassStatusListener glassListener : mStatusListenerList) {
                    Message message = new Message();
                    message.obj = glassListener;
                    EventHandler.sendMessageDelayed(message, 10);
                }
            }
        }catch(Exception ex){
            // Any exception in the steps above is logged, and the method returns without marking
            // the device connected or notifying listeners.
            Log.d(TAG, "Unable Open Usb Devices: " +ex.toString());
            return;
        }
    }

    @Override
    public void onDisconnect(UsbDevice device) {
        // Unlike onConnect, listeners are told synchronously on the calling thread, and before the
        // native handles are closed.
        Log.d(TAG, "onDisconnect");
        synchronized (mStatusListenerList) {
            for (GlassStatusListener glassListener : mStatusListenerList) {
                glassListener.onDisconnect();
            }
        }
        isConnected.set(false);
        GlassEventNativeClose(mGlassEventNativeHandle);
        GlassControlNativeClose(mGlassControlNativeHandle);
        if (mConnection != null) {
            // Releases the interface claimed in onConnect, using the index saved there, before
            // closing the connection.
            mConnection.releaseInterface(device.getInterface(mIndex));
            mConnection.close();
            mConnection = null;
        }
    }

    /**
     * Same teardown as the Release methods, run only when the last user leaves.
     */
    public void onPause(Object object){
        Log.d(TAG, "onPause");
        synchronized (mUserList) {
            if(mUserList.contains(object)){
                mUserList.remove(object);
            }
            if(mUserList.isEmpty())
            {
                Log.d(TAG, "Final do onPause");
                mUsbConnectHelper.unRegister(this);
                isConnected.set(false);
                GlassEventNativeClose(mGlassEventNativeHandle);
                GlassControlNativeClose(mGlassControlNativeHandle);
                if (mConnection != null) {
                    mConnection.close();
                    mConnection = null;
                }
            }
        }
    }

    /**
     * Mirror of the Init methods without returning a handle: re-registers with the helper when no
     * user was present, then records the caller.
     */
    public void onResume(Object object){
        Log.d(TAG, "onResume");
        synchronized (mUserList) {
            if (mUserList.isEmpty()) {
                Log.d(TAG, "do onResume");
                mUsbConnectHelper.register(this);
            }
            if (!mUserList.contains(object)) {
                mUserList.add(object);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Frees both native handles with their Release calls, which nothing else in this class
        // calls, and unregisters from the helper.
        super.finalize();
        GlassEventNativeRelease(mGlassEventNativeHandle);
        GlassControlNativeRelease(mGlassControlNativeHandle);
        mUsbConnectHelper.unRegister(this);
    }

    /**
     * Lifecycle of each native handle as used here: Init at construction, Open with the USB file
     * descriptor in onConnect, Close on disconnect or when the last user leaves, and Release in
     * finalize.
     */
    private native boolean GlassControlNativeClose(long native_handle);
    private native boolean GlassControlNativeOpen(long native_handle, int FileDescript);
    private native boolean GlassControlNativeRelease(long native_handle);
    private native long GlassControlNativeInit();
    private native void GlassEventNativeClose(long native_handle);
    private native void GlassEventNativeOpen(long native_handle, int FileDescript);
    private native void GlassEventNativeRelease(long native_handle);
    private native long GlassEventNativeInit();
    /**
     * Public device operations, each taking a native handle as its first argument. They are
     * instance methods bound to the library loaded in the constructor, so they are reached through
     * getInstance.
     */
    public native int GetBrightness(long native_handle, int Index);
    public native int GetDisplayMode(long native_handle);
    public native String GetDpStatus(long native_handle);
    public native String GetDpVersion(long native_handle);
    public native String GetFirmwareVersion(long native_handle);
    public native String GetHardwareVersion(long native_handle);
    public native String GetOpticalID(long native_handle);
    public native String GetPCBA(long native_handle);
    public native int GetPermission(long native_handle);
    public native int GetProductId(long native_handle);
    public native String GetProductName(long native_handle);
    public native String GetSeed(long native_handle);
    public native String GetSerialNumber(long native_handle);
    public native String GetTypeID(long native_handle);
    public native int GetVendorId(long native_handle);
    public native boolean GetVsyncStatus(long native_handle);
    public native boolean GlassDelFile(long native_handle, String FilePathName);
    public native long[] GlassGetTimeNano(long native_handle);
    public native int GlassListFile(long native_handle);
    public native String[] GlassListFileName(long native_handle);
    public native boolean GlassReadFile(long native_handle, String FilePathName);
    public native boolean GlassReboot(long native_handle, int mode);
    public native long GlassRegisterEvent(long native_handle, int Event_Type);
    public native long GlassRegisterEventWithSize(long native_handle, int Event_Type, int Size);
    public native boolean GlassSearchFile(long native_handle, String FileName);
    public native boolean GlassSetDisplayMode(long native_handle, int mode);
    public native boolean GlassWriteFile(long native_handle, String FilePathName);
    public native boolean SetBrightness(long native_handle, int Index, int value);
    public native boolean SetDisplayTimeout(long native_handle, int second);
    public native boolean SetTouchReport(long native_handle, byte[] report_array);
    public native boolean SwitchIMUMode(long native_handle, int type, int frequency);
    public native boolean SyncTimeStamp(long native_handle);
    public native boolean Unlock(long native_handle, String Key);
    public native boolean GlassUnRegisterEvent(long native_handle, long event_handle);
    public native byte[] GlassWaitEvent(long native_handle, long event_handle, int timeout_ms);

}
