/*
 * Manages USB permission and connection events for the glass's device and camera functions as a
 * process-wide singleton. init() registers one receiver for attach, detach and two permission
 * actions, builds the PendingIntents the system answers through, and starts the startup permission
 * chain; deInit() undoes this and drops all listeners. Requests go through
 * requestUSBDevicePermission or requestUSBCameraPermission, whose isDeviceRequest and
 * isCameraRequest flags keep at most one dialog of each kind pending. The receiver clears those
 * flags, notifies listeners, and during startup chains the other request on a handler thread one
 * second later. The device, voice and camera modes in RKGlassSDKConfig decide which branches run.
 */
package com.qualerix.axr.phone.glassdevice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qualerix.axr.phone.glassdevice.alignment.QualerixSystem;
import com.qualerix.axr.phone.glassdevice.callback.OnGlassConnectListener;
import com.qualerix.axr.phone.glassdevice.callback.OnUSBCameraPermissionListener;
import com.qualerix.axr.phone.glassdevice.callback.OnUSBDevicePermissionListener;
import com.qualerix.axr.phone.glassdevice.toast.ExternalToast;
import com.qualerix.axr.phone.glassdevice.util.RKDeviceUtil;
import com.qualerix.logger.RKLogger;
import com.qualerix.utils.ContextUtil;
import com.qualerix.utils.DefaultSPHelper;
import com.qualerix.utils.ThreadPoolHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton that asks for USB permission for Qualerix glass and camera devices, tracks attach and
 * detach broadcasts, and passes the results to registered listeners. Broadcasts arrive only
 * between init() and deInit().
 */
public class RKUSBConnectManager implements IRKUSBConnectManager {

    /**
     * Prefix shared by both permission actions; the suffix and the instance hash code are added to
     * it in the two fields below.
     */
    private static final String ACTION_USB_PERMISSION_BASE = "com.qualerix.paxr.USB_PERMISSION.";
    /**
     * Written only inside the class lock in getInstance, so at most one instance exists per
     * process.
     */
    private static volatile RKUSBConnectManager instance;
    /**
     * Held weakly and refilled from the application context in the constructor and again in
     * init().
     */
    private WeakReference<Context> mContextRef;

    /**
     * Runs the delayed startup chain in the receiver; deInit() nulls it, and init() recreates it.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private UsbManager usbManager;

    private OnUSBDevicePermissionListener usbDevicePermissionListener;
    private OnUSBCameraPermissionListener usbCameraPermissionListener;
    private IntentFilter intentFilter;
    private PendingIntent mCameraPermissionIntent;
    private PendingIntent mDevicePermissionIntent;
    /**
     * Copy-on-write sets let a listener add or remove itself while a notification loop is
     * iterating, and adding the same listener twice has no effect.
     */
    private Set<OnGlassConnectListener> onGlassConnectListeners = new CopyOnWriteArraySet<>();
    /**
     * Receives every attach and detach with a non-null device, whether or not it is a Qualerix
     * device.
     */
    private Set<OnDevConnectListener> onDevConnectListeners = new CopyOnWriteArraySet<>();

    /**
     * Guards init() against running twice; deInit() sets it back to false.
     */
    private AtomicBoolean hasInit = new AtomicBoolean(false);

    /**
     * Appending hashCode() makes the action string specific to this instance; the same string goes
     * into both the IntentFilter and the PendingIntent, so the two must stay in step or permission
     * results will not reach the receiver.
     */
    private final String ACTION_USB_CAMERA_PERMISSION = ACTION_USB_PERMISSION_BASE + "CAMERA" + hashCode();
    private final String ACTION_USB_DEVICE_PERMISSION = ACTION_USB_PERMISSION_BASE + "DEVICE" + hashCode();


    //TODO： 记录当前处于设备请求状态--(防止权限框退出时不断弹框)--后续待优化
    private AtomicBoolean isCameraRequest = new AtomicBoolean(false);

    //TODO： 记录当前处于设备请求状态--(防止权限框退出时不断弹框)--后续待优化
    private AtomicBoolean isDeviceRequest = new AtomicBoolean(false);

    //TODO： 记录当前处于初始化状态--如果是--处理模式的USB插拔权限--后续待优化
    private AtomicBoolean isIniting = new AtomicBoolean(false);

    /**
     * Serial of the last permitted glass device, written on the thread-pool task in
     * getRKDeviceInfo and also saved under Constant.KEY_USB_SN.
     */
    private String mUsbSerialNumber;


    /**
     * Creates the handler thread and gets the UsbManager once, so the request and query methods
     * work even before init(); broadcasts still need init().
     */
    private RKUSBConnectManager() {
        mHandlerThread = new HandlerThread(RKUSBConnectManager.class.getName());
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mContextRef = new WeakReference<>(ContextUtil.getApplicationContext());
        usbManager = (UsbManager) mContextRef.get().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Locks on the class on every call, so creation is serialized no matter how many threads race
     * here.
     */
    public static RKUSBConnectManager getInstance() {
        synchronized (RKUSBConnectManager.class) {
            if (instance == null) {
                instance = new RKUSBConnectManager();
            }
            return instance;
        }
    }

    /**
     * These setters hold one listener each, and a new call replaces the old one. They lock the
     * manager, while the receiver reads the fields without that lock.
     */
    @Override
    public synchronized void setUSBDevicePermissionCallback(OnUSBDevicePermissionListener usbDevicePermissionListener){
        this.usbDevicePermissionListener = usbDevicePermissionListener;
    }

    @Override
    public synchronized void setUSBCameraPermissionCallback(OnUSBCameraPermissionListener usbCameraPermissionListener){
        this.usbCameraPermissionListener = usbCameraPermissionListener;
    }

    @Override
    public synchronized void addGlassConnectCallback(OnGlassConnectListener onGlassConnectListener){
        onGlassConnectListeners.add(onGlassConnectListener);
    }

    @Override
    public synchronized void removeGlassConnectCallback(OnGlassConnectListener onGlassConnectListener){
        onGlassConnectListeners.remove(onGlassConnectListener);
    }

    /**
     * Listeners of this kind get raw attach and detach events; deInit() clears them, so callers
     * must add them again after a new init().
     */
    public synchronized void addDevConnectListener(OnDevConnectListener devConnectListener){
        onDevConnectListeners.add(devConnectListener);
    }

    public synchronized void removeDevConnectListener(OnDevConnectListener devConnectListener){
        onDevConnectListeners.remove(devConnectListener);
    }

    //获取Glass设备Info和Optical信息
    public void getRKDeviceInfo(){
        Context context = mContextRef.get();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        final Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            final UsbDevice device = deviceIterator.next();
            RKLogger.d("getRKDeviceInfo-------->device.getVendorId = " + device.getVendorId());
            RKLogger.d("getRKDeviceInfo-------->device.getProductId = " + device.getProductId());
            RKLogger.d("getRKDeviceInfo-------->device.getProductName = " + device.getProductName());

            // Only the first matching device is handled; the break below stops the loop whether or
            // not permission was held.
            if (RKDeviceUtil.isQualerixGlassDevice(device)) {
                if(manager.hasPermission(device)){
                        ThreadPoolHelper.getInstance().startScheduleTask(new Runnable() {
                            @Override
                            public void run() {
                                // The serial is read only on this branch, where the device is
                                // already known to have permission.
                                mUsbSerialNumber = device.getSerialNumber();
                                RKLogger.i("getRKDeviceInfo -------->Glass is Wear:::  SN   " + mUsbSerialNumber);

                                DefaultSPHelper.getInstance().put(Constant.KEY_USB_SN, mUsbSerialNumber);

                                String optical = RKGlassDevice.getInstance().getHWOpticalId();
                                if (TextUtils.isEmpty(optical)) {
                                    //默认给A
                                    RKLogger.d("Glass Optical type is empty should be A");
                                } else {
                                    RKLogger.d("Glass Optical type is " + optical);
                                }
                                // TextUtils.isEmpty also returns true for null, so a missing ID
                                // takes the same "A" path and no startsWith call is made on null.
                                if (TextUtils.isEmpty(optical) || optical.startsWith("A")) {
                                    QualerixSystem.setHW_OPTICAL_TYPE(1);
                                } else if (optical.startsWith("B")) {
                                    QualerixSystem.setHW_OPTICAL_TYPE(2);
                                } else if (optical.startsWith("C")) {
                                    QualerixSystem.setHW_OPTICAL_TYPE(3);
                                } else {
                                    QualerixSystem.setHW_OPTICAL_TYPE(1);
                                }
                            }
                        }, 300);
                }else {
                    RKLogger.d("getRKDeviceInfo-------->device.getProductName = " + device.getProductName() + " requestPermission");
                    // The result comes back as an ACTION_USB_DEVICE_PERMISSION broadcast handled
                    // by usbReceiver.
                    manager.requestPermission(device, mDevicePermissionIntent);
                    ExternalToast.showLong(mContextRef.get(), mContextRef.get().getString(R.string.toast_permission_external));
                }
                break;
            }
        }
    }


    //USB连接接收器
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        // Runs on the thread that delivers the registered broadcasts. Each branch locks the
        // receiver object itself, not the manager, so the branches run one at a time but the
        // manager's synchronized methods are not excluded.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RKLogger.i("RKUsbManager#onReceive------>action: " + action);
            if (ACTION_USB_DEVICE_PERMISSION.equals(action)) {
                synchronized (this) {
                    // Clearing the flag first lets requestUSBDevicePermission show a new dialog
                    // after this result, whether it was a grant or a denial.
                    isDeviceRequest.set(false);

                    //权限允许 or 取消权限
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // The system puts the device and the grant result in the extras of the
                    // PendingIntent given to requestPermission; a missing grant extra counts as
                    // denied.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            ExternalToast.hideToast();
                            if (usbDevicePermissionListener != null) {
                                usbDevicePermissionListener.onUSBDevicePermissionConfirm(device);
                            }

                            // Stores the serial and optical type before listeners hear of the
                            // connection, but that work runs on a scheduled task, so it may not
                            // have finished when onGlassConnected is called.
                            getRKDeviceInfo();//获取Glass信息

                            //通知USB连接回调
                            for (OnGlassConnectListener onGlassConnectListener : onGlassConnectListeners) {
                                onGlassConnectListener.onGlassConnected(device);
                            }
                        }
                    } else {
                        if (device != null) {
                            ExternalToast.hideToast();
                            if (usbDevicePermissionListener != null) {
                                usbDevicePermissionListener.onUSBDevicePermissionCanceled(device);
                            }
                        }
                    }

                    // Startup chain: device permission was asked first in init(). The first
                    // permission result ends startup, and camera permission is checked after 1000
                    // ms on the handler thread.
                    if (isIniting.get()) {
                        isIniting.set(false);
                        if (RKGlassSDKConfig.getInstance().isCameraModeUsed()) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Clears a pending camera flag before checking, so
                                    // requestUSBCameraPermission below can show its dialog again.
                                    if (isCameraRequest.get()) isCameraRequest.set(false);
                                    if (hasUSBCameraPermission()) {
                                        //通知USB连接回调
                                        for (OnGlassConnectListener onGlassConnectListener : onGlassConnectListeners) {
                                            // getRKCameraDevice returns the first camera device
                                            // found, or null if it was removed during the delay.
                                            onGlassConnectListener.onGlassCameraConnected(getRKCameraDevice());
                                        }
                                    } else {
                                        requestUSBCameraPermission();
                                        RKLogger.d("getRKDeviceInfo requestUSBCameraPermission2");
                                    }
                                }
                            }, 1000);
                        }
                    }
                }
            } else if (ACTION_USB_CAMERA_PERMISSION.equals(action)) {
                synchronized (this) {
                    // Same steps as the device branch: clear the flag, report the result to the
                    // single listener and, on a grant, to the glass listeners.
                    isCameraRequest.set(false);
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            ExternalToast.hideToast();
                            if (usbCameraPermissionListener != null) {
                                usbCameraPermissionListener.onUSBCameraPermissionConfirmed(device);
                            }
                            //通知相机连接回调
                            for (OnGlassConnectListener onGlassConnectListener : onGlassConnectListeners) {
                                onGlassConnectListener.onGlassCameraConnected(device);
                            }
                        }
                    } else {
                        if (device != null) {
                            ExternalToast.hideToast();
                            if (usbCameraPermissionListener != null) {
                                usbCameraPermissionListener.onUSBCameraPermissionCanceled(device);
                            }
                        }
                    }

                    // Mirror of the device branch's startup step. It only chains when startup is
                    // still marked as running when the camera result arrives, and then checks
                    // device permission 1000 ms later.
                    if (isIniting.get()) {
                        isIniting.set(false);
                        //初始化情况下,如果设备模式也连接，继续拉起USB设备权限-APP启动,先拉取相机权限，再拉取设备权限
                        if (RKGlassSDKConfig.getInstance().isDeviceModeUsed() || RKGlassSDKConfig.getInstance().isVoiceModeUsed()) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isDeviceRequest.get()) isDeviceRequest.set(false);
                                    if (hasUSBDevicePermission()) {
                                        getRKDeviceInfo();

                                        //设备查询连接
                                        for (OnGlassConnectListener onGlassConnectListener : onGlassConnectListeners) {
                                            // getRKGlassDevice returns the first glass device in
                                            // the list, or null if none is attached when the
                                            // delayed task runs.
                                            onGlassConnectListener.onGlassConnected(getRKGlassDevice());
                                        }
                                    } else {
                                        requestUSBDevicePermission();
                                        RKLogger.d("getRKDeviceInfo requestUSBDevicePermission");
                                    }
                                }
                            }, 1000);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    // The glass check comes first, so a device that matches both glass and camera
                    // is handled on the glass path.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    RKLogger.d("attach device = " + device);
                    if (device != null) {
                        if (RKDeviceUtil.isQualerixGlassDevice(device)) {//设备
                            // Checks permission for the first glass device in the list, which is
                            // not always the device that was just attached.
                            if (hasUSBDevicePermission()) {//重新插入直接连接
                                if (RKGlassSDKConfig.getInstance().isDeviceModeUsed() || RKGlassSDKConfig.getInstance().isVoiceModeUsed()) {
                                    getRKDeviceInfo();//获取Glass信息
                                    for (OnGlassConnectListener onGlassConnectListener : onGlassConnectListeners) {
                                        onGlassConnectListener.onGlassConnected(device);
                                    }
                                }
                            } else {//需要提示权限
                                if (RKGlassSDKConfig.getInstance().isDeviceModeUsed() || RKGlassSDKConfig.getInstance().isVoiceModeUsed()) {
                                    // Marks the request as pending before getRKDeviceInfo, which
                                    // has no permission here and so calls requestPermission
                                    // itself; this blocks a second dialog from
                                    // requestUSBDevicePermission until the result or a detach
                                    // clears the flag.
                                    isDeviceRequest.set(true);
                                    getRKDeviceInfo();//获取Glass信息
                                }else {
                                    // Without device or voice mode, a glass device asks for camera
                                    // permission only if it also matches as a camera device and
                                    // camera mode is on.
                                    if(RKDeviceUtil.isQualerixCameraDevice(device) && RKGlassSDKConfig.getInstance().isCameraModeUsed()){
                                        requestUSBCameraPermission();
                                    }
                                }
                            }
                        }else if (RKDeviceUtil.isQualerixCameraDevice(device)) {// 相机设备
                            if(RKGlassSDKConfig.getInstance().isDeviceModeUsed() || RKGlassSDKConfig.getInstance().isVoiceModeUsed()){
                            }else {
                                // A camera device asks for camera permission here only when
                                // neither device nor voice mode is on.
                                if (RKGlassSDKConfig.getInstance().isCameraModeUsed()) {
                                    requestUSBCameraPermission();
                                }
                            }
                        }

                        //插拔回调监听
                        for (OnDevConnectListener onDevConnectListener : onDevConnectListeners) {
                            onDevConnectListener.onAttachDev(device);
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        // As on attach, a device that matches both checks takes the glass branch
                        // and never reaches the camera branch.
                        if (RKDeviceUtil.isQualerixGlassDevice(device)) {
                            // Disconnect is reported in device or voice mode, as connect is on attach.
                            if (RKGlassSDKConfig.getInstance().isDeviceModeUsed() || RKGlassSDKConfig.getInstance().isVoiceModeUsed()) {//设备
                                // Clearing the flag means the next attach or request can show a
                                // permission dialog again, even if a dialog was still pending when
                                // the device was removed.
                                isDeviceRequest.set(false);

                                for (OnGlassConnectListener onGlassConnectListener : onGlassConnectListeners) {
                                    onGlassConnectListener.onGlassDisconnected();
                                }
                            }
                        } else if (RKDeviceUtil.isQualerixCameraDevice(device)) {
                            if (RKGlassSDKConfig.getInstance().isCameraModeUsed()) {   //相机
                                // Same as for the glass device: a pending camera request is
                                // cleared so the next attach can ask again.
                                isCameraRequest.set(false);

                                for (OnGlassConnectListener onGlassConnectListener : onGlassConnectListeners) {
                                    onGlassConnectListener.onGlassCameraDisConnected();
                                }
                            }
                        }
                        if (onDevConnectListeners.isEmpty()) return;

                        //插拔回调监听
                        for (OnDevConnectListener onDevConnectListener : onDevConnectListeners) {
                            onDevConnectListener.onDetachDev(device);
                        }
                    }
                }
            }
        }
    };

    @Override
    public synchronized boolean requestUSBDevicePermission() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        final Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;

        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            if (RKDeviceUtil.isQualerixGlassDevice(device)) {
                RKLogger.i("requestUVCPermission-------->device.getVendorId = " + device.getVendorId());
                RKLogger.i("requestUVCPermission-------->device.getProductId = " + device.getProductId());
                RKLogger.i("requestUVCPermission-------->device.getProductName = " + device.getProductName());
                if (usbManager.hasPermission(device)) {
                    return true;
                }

                // The flag keeps repeated calls from stacking dialogs; the permission broadcast or
                // a detach clears it.
                if (!isDeviceRequest.get()) {
                    isDeviceRequest.set(true);
                    usbManager.requestPermission(device, mDevicePermissionIntent);
                    ExternalToast.showLong(mContextRef.get(), mContextRef.get().getString(R.string.toast_permission_external));
                }
                return false;
            }
        }

        return false;
    }

    @Override
    public synchronized boolean requestUSBCameraPermission() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        final Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;

        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            if (RKDeviceUtil.isQualerixCameraDevice(device)) {
                RKLogger.i("requestUVCPermission-------->device.getVendorId = " + device.getVendorId());
                RKLogger.i("requestUVCPermission-------->device.getProductId = " + device.getProductId());
                RKLogger.i("requestUVCPermission-------->device.getProductName = " + device.getProductName());
                if (usbManager.hasPermission(device)) {
                    return true;
                }

                if (!isCameraRequest.get()) {
                    isCameraRequest.set(true);

                    usbManager.requestPermission(device, mCameraPermissionIntent);
                    ExternalToast.showLong(mContextRef.get(), mContextRef.get().getString(R.string.toast_permission_external));
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Only the first glass device in the list counts: if it lacks permission the method returns
     * false even when a later glass device has it, and with no glass device it also returns false.
     */
    public synchronized boolean hasUSBDevicePermission() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        final Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;

        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            if (RKDeviceUtil.isQualerixGlassDevice(device)) {
                if (usbManager.hasPermission(device)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Same rule as hasUSBDevicePermission, applied to the first camera device in the list.
     */
    public synchronized boolean hasUSBCameraPermission() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        final Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;

        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            if (RKDeviceUtil.isQualerixCameraDevice(device)) {
                if (usbManager.hasPermission(device)) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }


    /**
     * Returns the first glass device in the device list, or null when none is attached; no
     * permission is needed.
     */
    public UsbDevice getRKGlassDevice() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        final Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;

        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            if (RKDeviceUtil.isQualerixGlassDevice(device)) {
                return device;
            }
        }
        return null;
    }

    public UsbDevice getRKCameraDevice() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        final Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;

        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            if (RKDeviceUtil.isQualerixCameraDevice(device)) {
                return device;
            }
        }
        return null;
    }



    /**
     * Must run before any broadcast is received, since mCameraPermissionIntent and
     * mDevicePermissionIntent are built here and are used by every permission request. isIniting
     * is set so the first permission broadcast can chain the other request.
     */
    public void init() {
        if (hasInit.get()) return;
        hasInit.set(true);
        isIniting.set(true);

        // deInit() quits the handler's thread and nulls both, so a later init() creates them again.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(RKUSBConnectManager.class.getName());
            mHandlerThread.start();
        }
        if (mHandler == null) {
            mHandler = new Handler(mHandlerThread.getLooper());
        }

        // Refreshed here because deInit() keeps the old reference, and the receiver must be
        // registered on a live context.
        mContextRef = new WeakReference<>(ContextUtil.getApplicationContext());

        intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_USB_DEVICE_PERMISSION);
        intentFilter.addAction(ACTION_USB_CAMERA_PERMISSION);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From Android 13 a runtime receiver must say whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps other apps from sending it these actions, and the explicit
        // package on the PendingIntents below still reaches it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContextRef.get().registerReceiver(usbReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContextRef.get().registerReceiver(usbReceiver, intentFilter);
        }

        String packageName = mContextRef.get().getPackageName();
        // Both PendingIntents use request code 0 but different actions, so the system keeps them
        // apart. FLAG_MUTABLE lets the system add the device and grant extras the receiver reads.
        mCameraPermissionIntent = PendingIntent.getBroadcast(mContextRef.get(), 0,
                new Intent(ACTION_USB_CAMERA_PERMISSION).setPackage(packageName),
                PendingIntent.FLAG_MUTABLE);
        mDevicePermissionIntent = PendingIntent.getBroadcast(mContextRef.get(), 0,
                new Intent(ACTION_USB_DEVICE_PERMISSION).setPackage(packageName),
                PendingIntent.FLAG_MUTABLE);

        RKLogger.d("usbconnect init");
        // With device or voice mode on, device permission is asked first. Its broadcast then asks
        // for camera permission one second later if camera mode is also on; when device permission
        // is already held no broadcast comes, so camera permission is asked at once. Otherwise only
        // camera permission is asked.
        if (RKGlassSDKConfig.getInstance().isDeviceModeUsed() || RKGlassSDKConfig.getInstance().isVoiceModeUsed()) {
            //都去连接两个设备,优先去拉起设备权限，进入设备广播，查看是否添加到先拉起相机
            if (requestUSBDevicePermission()) {
                // Device permission is already held, so no device broadcast will end startup; the
                // flag is cleared here instead.
                isIniting.set(false);
                if (RKGlassSDKConfig.getInstance().isCameraModeUsed()) {
                    requestUSBCameraPermission();
                }
            }
        } else {
            if (RKGlassSDKConfig.getInstance().isCameraModeUsed()) {
                requestUSBCameraPermission();
            }
        }

    }

    /**
     * Reports whether init() has run without a later deInit().
     */
    public boolean hasInit(){
        return hasInit.get();
    }

    /**
     * Tears down in this order: the flags, the handler thread (quit drops delayed startup tasks
     * still waiting), the listeners, and then the receiver. The PendingIntents and the context
     * reference stay in place.
     */
    public void deInit() {
        hasInit.set(false);
        isIniting.set(false);
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
        mHandler = null;
        mHandlerThread = null;
        usbDevicePermissionListener = null;
        usbCameraPermissionListener = null;
        onGlassConnectListeners.clear();
        onDevConnectListeners.clear();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example when deInit() runs twice or without init(); the error is logged, not thrown.
        try {
            mContextRef.get().unregisterReceiver(usbReceiver);
        } catch (IllegalArgumentException e) {
            RKLogger.e(e.toString());
        }
    }

    /**
     * Implemented by callers that want every USB attach and detach with a non-null device,
     * Qualerix or not, after mode-specific handling has run.
     */
    public interface OnDevConnectListener {
        void onAttachDev(UsbDevice usbDevice);

        void onDetachDev(UsbDevice usbDevice);
    }
}
