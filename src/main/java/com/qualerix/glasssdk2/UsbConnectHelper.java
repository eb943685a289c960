/*
 * Keeps one broadcast receiver that matches USB devices to registered listeners by vendor and
 * product ID, asks the system for permission, and reports connect and disconnect to those
 * listeners. Permission requests go out one at a time. While mRequestPermissionInProcess is set,
 * newly matched devices wait in mPending and newly registered listeners wait in
 * mPendingListenerList. The permission reply arrives in onReceive, which hands it to
 * requestPermissionDone. That method notifies matching unconnected listeners, then starts the next
 * queued device or feeds queued listeners back through register. The same AtomicBoolean object is
 * the lock that guards the queues, the flag and the listener list.
 */
package com.qualerix.glasssdk2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class UsbConnectHelper extends BroadcastReceiver{

    private static final String TAG = "GLASS CONNECT:";

    /**
     * 监听设备连接状态变化
     */
    public interface onConnectListener {
        public void onConnect(UsbDevice mDevice);

        public void onDisConnect(UsbDevice mUsbDevice);
    }

    //接收连接插拔的广播回调
    public interface onUsbRecieveListener {
        /**
         * USB DEVICE_ATTACHED 广播时调用
         */
        void onUsbAttached(UsbDevice attachdevice);

        /**
         * USB DEVICE DETACHED 广播时调用
         */
        void onUsbDetached(UsbDevice DetachedDevice);


        void onUsbPermissionDenied(UsbDevice deniedDevice);
    }


    /**
     * A copy-on-write list, so the loops in onReceive and requestPermissionDone walk a snapshot
     * and do not fail if a callback registers or unregisters during the walk.
     */
    private List<UsbConnectListener> mListenerList;

    private static UsbConnectHelper mInstance;
    private Context mContext;
    private UsbManager mUsbManager;
    private onUsbRecieveListener mUsbRecieveListener;

    /**
     * The package name plus a fixed suffix, so permission replies come back on an action string
     * that belongs to this app.
     */
    private String ACTION_USB_PERMISSION;

    /**
     * Listeners that register while a request is in flight; they move to mListenerList in
     * requestPermissionDone or on the register timeout.
     */
    private Queue<UsbConnectListener> mPendingListenerList;
    /**
     * Matched devices, in first-in first-out order, that wait for the current permission request
     * to finish.
     */
    private Queue<UsbDevice> mPending;
    private IntentFilter mIntentFilter;

    private BroadcastReceiver mThis;

    /**
     * Null until the first request; register reads it only when a request is in flight or devices
     * are queued, and both states first pass through requestPermission, which sets it.
     */
    private Long LastRequestTimeStamp;
    private AtomicBoolean mRequestPermissionInProcess;
    /**
     * A single PendingIntent built once and reused for every request; the system fills in the
     * device and granted extras on its broadcast.
     */
    private PendingIntent permissionIntent;

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized UsbConnectHelper getInstance(Context context) {
        if (mInstance == null) {
            Log.d(TAG, "Create new instance");
            mInstance = new UsbConnectHelper(context);
            // The receiver is registered once, when the instance is created.
            mInstance.mContext.registerReceiver(mInstance, mInstance.mIntentFilter);
        }
        return mInstance;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d(TAG,"finalize instance");
        mContext.unregisterReceiver(this);
        mInstance = null;
    }

    /**
     * 注册状态变化监听
     *
     * @param usbConnectListener
     */
    public void register(UsbConnectListener usbConnectListener) {
        // Holds the same monitor as onReceive and requestPermissionDone, so the queues and the
        // flag change together.
        synchronized (mRequestPermissionInProcess) {
            if (mPending.isEmpty() && !mRequestPermissionInProcess.get()) {  // 如果没有设备正在请求连接
                if (!mListenerList.contains(usbConnectListener)) {    //如果没有重复注册
                    Log.d(TAG, "register listener： " + usbConnectListener.toString());
                    mListenerList.add(usbConnectListener);
                    // Requests permission for every attached device that matches any registered
                    // listener, not only this new one.
                    ConnectExistDevice();                //立即请求已存在设备
                } else {
                    Log.d(TAG, "Repeat register listener:" + usbConnectListener.toString());
                    if (!usbConnectListener.mConnected) {//已注册但未连接，重新请求已存在设备
                        ConnectExistDevice();
                    }
                }
            } else {
                if (!mPendingListenerList.contains(usbConnectListener)) {  //排入待注册队列
                    Log.d(TAG, "Pending register listener:" + usbConnectListener.toString());
                    mPendingListenerList.add(usbConnectListener);
                } else {
                    Log.d(TAG, "Repeat register Pending listener:" + usbConnectListener.toString());
                }

                // If more than 10000 ms have passed since the last request began, the reply is
                // treated as lost; for example, a request at t=0 and a register at t=12000 clears
                // the flag.
                if (System.currentTimeMillis() - LastRequestTimeStamp > 10000) { //超过10s
                    Log.d(TAG, "Pending Request timeout");
                    mRequestPermissionInProcess.set(false);
                    if(mListenerList.isEmpty()) {                               //没有已注册监听器时，取出第一个待注册监听器
                        // The pending queue cannot be empty here, because this listener was added
                        // to it or found in it just above.
                        mListenerList.add(mPendingListenerList.remove());
                    }
                    ConnectExistDevice();
                }
            }
        }
    }

    public void register(int vId, int pId, UsbConnectListener usbConnectListener){
        // These overwrite any VID and PID the listener was built with.
        usbConnectListener.VID = vId;
        usbConnectListener.PID = pId;
        register(usbConnectListener);
    }

    //兼容旧的 onConnectListener，已被弃用
    @Deprecated
    public void register(int mVid,int mPid,onConnectListener mListener){
        // Compares by identity, so the same legacy listener object is wrapped only once while it
        // is registered.
        for(UsbConnectListener usbConnectListener: mListenerList){
            if(usbConnectListener.mOldListener == mListener) return;
        }
        UsbConnectListener usbConnectListener = new UsbConnectListener();
        usbConnectListener.mOldListener = mListener;
        register(mVid,mPid,usbConnectListener);
    }

    public void unRegister(UsbConnectListener usbConnectListener){
        synchronized (mRequestPermissionInProcess) {
            if (mListenerList.contains(usbConnectListener)) {
                Log.d(TAG, "unRegister " + usbConnectListener.toString());
                // Clears the flag so that registering again requests the device anew.
                usbConnectListener.mConnected = false;
                mListenerList.remove(usbConnectListener);
            }
        }
    }

    public boolean hasRegistered(){
        // Counts only active listeners; listeners still queued in mPendingListenerList do not
        // count.
        return mListenerList.size()>0;
    }

    /**
     * 查找是否有注册的监听器可以和设备匹配
     */
    private boolean hasRegistered(UsbDevice device) {
        // Returns false for a null device, and true at the first listener whose VID and PID each
        // equal the device's or are 0.
        Log.d(TAG,"Iterator mListenerList size:"+mListenerList.size());
        if (device != null) {
            for (UsbConnectListener usbConnectListener : mListenerList) {
                Log.d(TAG, "Listener: "+usbConnectListener.PID+" "+usbConnectListener.VID+" "+usbConnectListener.toString());
                // A VID or PID of 0 matches any value, so a listener with VID 0 and PID 5 matches
                // product 5 from any vendor.
                if (device.getVendorId() == usbConnectListener.VID || usbConnectListener.VID == 0) {
                    if (device.getProductId() == usbConnectListener.PID || usbConnectListener.PID == 0) {
                        Log.d(TAG, "match " + usbConnectListener.toString());
                        return true;
                    }
                }
            }
        }
        return false;
    }



    private UsbConnectHelper(Context context) {
        Log.d(TAG,"USBGlassConnectHelper: ");
        // The application context, since the singleton outlives the screen that creates it.
        mContext = context.getApplicationContext();
        mThis = this;
        mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        mPending = new LinkedList<UsbDevice>();
        mPendingListenerList = new LinkedList<UsbConnectListener>();
        mListenerList = new CopyOnWriteArrayList<>();
        ACTION_USB_PERMISSION = context.getPackageName() + ".ACTION_USB_PERMISSION";
        mRequestPermissionInProcess = new AtomicBoolean(false);

        // Above Android R (API 31 and later), a PendingIntent must state its mutability, and
        // FLAG_MUTABLE lets the system add the device and granted extras.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.R) {
            this.permissionIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent(this.ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
        }else{
            this.permissionIntent = PendingIntent.getBroadcast(this.mContext, 0, new Intent(this.ACTION_USB_PERMISSION), 0);
        }

        // Covers the permission reply and device attach and detach; getInstance registers the
        // receiver with this filter.
        mIntentFilter = new IntentFilter(ACTION_USB_PERMISSION);
        mIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        mIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    public HashMap<String,UsbDevice> getAllDevice(){
        return mUsbManager.getDeviceList();
    }

    public boolean isUpgradableDevice(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return false;
        }
        return DeviceUtil.isSupportedDevice(usbDevice.getVendorId(), usbDevice.getProductId());
    }

    /**
     * Returns null when the manager gives no list; otherwise keeps the entries that
     * DeviceUtil.isSupportedDevice accepts or whose vendor ID is 1234.
     */
    public HashMap<String, UsbDevice> getUpgradableDeviceList() {
        HashMap<String, UsbDevice> deviceList = getAllDevice();
        if (deviceList == null) {
            return null;
        }
        HashMap<String, UsbDevice> ret = new HashMap<>();
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            UsbDevice devicce = entry.getValue();
            if (isUpgradableDevice(devicce) || devicce.getVendorId() == 1234) {
                ret.put(entry.getKey(), entry.getValue());
            }
        }
        return ret;
    }



    public  void ConnectExistDevice(){
        // If no request is in flight, the first matching device is requested at once and the rest
        // go into mPending.
        for(UsbDevice usbDevice:getAllDevice().values()){
            if(hasRegistered(usbDevice))
            requestPermission(usbDevice);
        }
    }

    private UsbDevice deviceFromIntent(Intent intent){
        return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
    }



    public void setRecieveListener(onUsbRecieveListener mListener){
        mUsbRecieveListener = mListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)){
            UsbDevice mAttachDevice = deviceFromIntent(intent);

            // The receive listener hears about every attached device, whether or not any
            // registered listener matches it.
            if (mUsbRecieveListener != null) {
                mUsbRecieveListener.onUsbAttached(mAttachDevice);
            }

            Log.d(TAG, "onReceive ATTACHED  VID:" + mAttachDevice.getVendorId() + " PID: " + mAttachDevice.getProductId());
            //插上设备后请求权限
            synchronized (mRequestPermissionInProcess) {
                if (hasRegistered(mAttachDevice)) {  // 有匹配的注册监听器
                    requestPermission(mAttachDevice);
                }
            }


        }else if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)){
            UsbDevice mDetachedDevice = deviceFromIntent(intent);
            if (mUsbRecieveListener != null) {
                mUsbRecieveListener.onUsbDetached(mDetachedDevice);
            }
            Iterator<UsbConnectListener> iterator;
            // The iterator is a snapshot taken before the lock, so listeners registered after this
            // point are not checked.
            iterator = mListenerList.iterator();

            Log.d(TAG, "onReceive DETACHED  VID:" + mDetachedDevice.getVendorId() + " PID: " + mDetachedDevice.getProductId());
            synchronized (mRequestPermissionInProcess) {
                while (iterator.hasNext()) {
                    UsbConnectListener l = iterator.next();
                    if (mDetachedDevice.getVendorId() == l.VID || l.VID == 0) {
                        // A listener with an exact PID is notified even when it is not connected,
                        // while a wildcard-PID listener is notified only if it is connected.
                        if (mDetachedDevice.getProductId() == l.PID || (l.PID == 0 && l.mConnected)) {
                            l.mConnected = false;
                            l.onDisconnect(mDetachedDevice);
                        }
                    }
                }
            }

        }else if(action.equals(ACTION_USB_PERMISSION)){
            UsbDevice usbDevice = deviceFromIntent(intent);
            Log.d(TAG, "onReceive PERMISSION  VID:" + usbDevice.getVendorId() + " PID: " + usbDevice.getProductId() + " Granted: " + intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            // A missing granted extra counts as a denial.
            requestPermissionDone(usbDevice, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        }
    }



    public void requestPermissionDone(UsbDevice device, boolean permissionGranted) {
        synchronized (mRequestPermissionInProcess) {
            // Cleared first, so that requestPermission and register below can start the next
            // request.
            mRequestPermissionInProcess.set(false);
            if (permissionGranted){
                for(UsbConnectListener usbConnectListener: mListenerList){
                    if (device.getVendorId() == usbConnectListener.VID||usbConnectListener.VID==0) {
                        if (device.getProductId() == usbConnectListener.PID || usbConnectListener.PID==0) {
                            // Only unconnected listeners get onConnect, so a second grant for the
                            // same device does not repeat the callback, and every matching
                            // listener is tied to this one device.
                            if (usbConnectListener.mConnected == false) {
                                usbConnectListener.mConnected = true;
                                usbConnectListener.onConnect(device);
                            }
                        }
                    }
                }
            } else {
                if(mUsbRecieveListener != null){
                    mUsbRecieveListener.onUsbPermissionDenied(device);
                }
            }
            // Queued devices come before queued listeners; listeners are released only once
            // mPending is empty.
            if (!mPending.isEmpty()) {  //获取队列中的设备
                requestPermission(mPending.remove());
            } else {
                // Re-enters register while holding the same monitor. Java monitors are reentrant,
                // so this does not deadlock. Queued listeners join until one starts a new request.
                while (!mPendingListenerList.isEmpty() && !mRequestPermissionInProcess.get()) {
                    register(mPendingListenerList.remove());
                }
            }
        }
    }

    public void requestPermission(UsbDevice device){
        Log.d(TAG, "requestPermission vid: " + device.getVendorId() + " pid: " + device.getProductId() + " inpProcess: " + this.mRequestPermissionInProcess.get());
        //已经存在的权限申请 放回设备队列 否则开始申请
        if (mRequestPermissionInProcess.get()) {
            mPending.add(device);
        } else {
            Log.d(TAG, "Final requestPermission Intent: "+ACTION_USB_PERMISSION);
            mRequestPermissionInProcess.set(true);
            // Register reads this time for its 10-second timeout.
            LastRequestTimeStamp = System.currentTimeMillis();
            mUsbManager.requestPermission(device, permissionIntent);
        }
    }
}
