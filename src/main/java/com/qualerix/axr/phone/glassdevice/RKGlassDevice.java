/*
 * Wraps a USB-attached glasses device behind one shared object that holds, in static fields, the
 * active GlassControl, its GlassEvent stream, the device info, the key processor and the sensor
 * listeners. A caller gets the instance through getInstance or the builder, then calls init. init
 * registers a USB connect callback and, when permission is already held, builds the control at
 * once through createGlassInfo. Connect and disconnect callbacks create or release that control,
 * and every query first checks that the control exists. Hardware events flow from GlassEvent into
 * mOnGlassEvent, which passes keys and touches to the key processor and sends sensor data to each
 * registered listener.
 */
package com.qualerix.axr.phone.glassdevice;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.qualerix.axr.phone.glassdevice.callback.OnGlassConnectListener;
import com.qualerix.axr.phone.glassdevice.callback.OnGlassDeviceConnectListener;
import com.qualerix.axr.phone.glassdevice.callback.OnUSBDevicePermissionListener;
import com.qualerix.axr.phone.glassdevice.hw.GlassConfig;
import com.qualerix.axr.phone.glassdevice.hw.GlassInfo;
import com.qualerix.axr.phone.glassdevice.hw.GlassKeyEvent;
import com.qualerix.axr.phone.glassdevice.hw.GlassSensorListener;
import com.qualerix.axr.phone.glassdevice.hw.RKKeyProcessor;
import com.qualerix.axr.phone.glassdevice.hw.listener.RKKeyListener;
import com.qualerix.axr.phone.glassdevice.util.StackUtil;
import com.qualerix.glasssdk2.GlassControl;
import com.qualerix.glasssdk2.GlassEvent;
import com.qualerix.glasssdk2.GlassStatusListener;
import com.qualerix.glasssdk2.OnGlassEvent;
import com.qualerix.logger.RKLogger;
import com.qualerix.utils.ContextUtil;
import com.qualerix.utils.RKSingleton;
import com.qualerix.utils.ThreadPoolHelper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class RKGlassDevice implements IRKGlassDevice {
    /**
     * Static state is shared by every caller and outlives any one init/deInit cycle; the sensor
     * listener list is the only field that deInit clears.
     */
    private static GlassEvent mGlassEvent;
    private static GlassControl mGlassControl;
    private static GlassInfo mGlassInfo;
    private static GlassKeyEvent mKeyProcessor;
    private static RKGlassDevice mInstance;
    private static RKKeyListener mRKKeyListener;
    private static GlassConfig mGlassConfig;
    /**
     * Copy-on-write so the dispatch loops in mOnGlassEvent can iterate without holding sync while
     * listeners are added or removed.
     */
    private static List<GlassSensorListener> mGlassSensorListeners = new CopyOnWriteArrayList<>();
    private static final RKSingleton<RKGlassDevice> singleton = new RKSingleton<RKGlassDevice>() {
        @Override
        public RKGlassDevice create() {
            // Storing the new object here is what lets getInstance return it directly after the
            // first build.
            mInstance = new RKGlassDevice();
            return mInstance;
        }
    };
    private WeakReference<Context> mContextRef;
    /**
     * Decides whether init runs the full setup or only re-checks permission and replays the
     * connected callback; deInit resets it.
     */
    private AtomicBoolean hasInit = new AtomicBoolean(false);
    /**
     * Guards the static control, event and key-processor fields across the public calls, the
     * connect callback and deInit.
     */
    private Object sync = new Object();
    private OnGlassDeviceConnectListener deviceOnGlassDeviceConnectListener;

    /**
     * The first call runs a builder with no options, so the default key processor and click config
     * are applied.
     */
    public static RKGlassDevice getInstance() {
        if (mInstance == null) {
            return RKGlassDeviceBuilder.buildRKGlassDevice().build();
        }
        return mInstance;
    }

    /**
     * Also marks device mode as used in RKGlassSDKConfig, which deInit later clears before
     * deciding whether to shut down the USB manager.
     */
    public void init(OnGlassDeviceConnectListener onGlassDeviceConnectListener) {
        RKGlassSDKConfig.getInstance()
                .setDeviceModeUsed(true);
        deviceOnGlassDeviceConnectListener = onGlassDeviceConnectListener;
        // On a repeat call the listener is still replaced, but no new control is created here.
        if (hasInit.get()) {//hasInited
            if (!RKUSBConnectManager.getInstance()
                    .hasUSBDevicePermission()) {//no permission
                RKUSBConnectManager.getInstance()
                        .requestUSBDevicePermission();
            } else {//had permission
                // mGlassInfo is only non-null after the control's onConnect has run, so the
                // callback is replayed only for a device that already reported in.
                if (mGlassInfo != null && deviceOnGlassDeviceConnectListener != null) {//check if connected
                    synchronized (deviceOnGlassDeviceConnectListener) {
                        // Posted to the UI thread with a delay of 200; the runnable reads the
                        // field again when it runs, so a listener set or cleared in the meantime
                        // is the one used.
                        ThreadPoolHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // deInit may have cleared the listener since this was posted.
                                OnGlassDeviceConnectListener listener = deviceOnGlassDeviceConnectListener;
                                if (listener != null) {
                                    listener.onGlassDeviceConnected(RKUSBConnectManager
                                            .getInstance()
                                            .getRKGlassDevice());
                                }
                            }
                        }, 200);
                    }
                }
            }
            return;
        }
        // Set before the lock is taken, so a second init on another thread returns through the
        // early branch above rather than repeating setup.
        hasInit.set(true);
        synchronized (sync) {
            // Only a weak reference to the application context is kept; the connect callback reads
            // it again, and createGlassInfo throws if it has been cleared.
            mContextRef = new WeakReference<>(ContextUtil.getApplicationContext());
            if (!RKUSBConnectManager.getInstance()
                    .hasInit()) {//not init
                RKUSBConnectManager.getInstance()
                        .init();
            } else {//has init
                if (!RKUSBConnectManager.getInstance()
                        .hasUSBDevicePermission()) {//not has permission
                    RKUSBConnectManager.getInstance()
                            .requestUSBDevicePermission();
                }
            }
            // The callback is registered on both paths, so a device that is plugged in or granted
            // permission later still reaches createGlassInfo.
            RKUSBConnectManager.getInstance()
                    .addGlassConnectCallback(mOnGlassConnectListener);
            if (RKUSBConnectManager.getInstance()
                    .hasUSBDevicePermission()) {//has inited && has permission
                // createGlassInfo throws a RuntimeException if the context or current device is
                // null or the UsbManager reports no permission.
                createGlassInfo(mContextRef.get(), RKUSBConnectManager.getInstance()
                        .getRKGlassDevice());
                if (deviceOnGlassDeviceConnectListener != null) {
                    synchronized (deviceOnGlassDeviceConnectListener) {
                        ThreadPoolHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // deInit may have cleared the listener since this was posted.
                                OnGlassDeviceConnectListener listener = deviceOnGlassDeviceConnectListener;
                                if (listener != null) {
                                    listener.onGlassDeviceConnected(RKUSBConnectManager
                                            .getInstance()
                                            .getRKGlassDevice());
                                }
                            }
                        }, 200);
                    }
                }
            }
        }
    }

    /**
     * 获取GlassInfo
     *
     * @return GlassInfo
     */
    public GlassInfo getGlassInfo() {
        // Callers get an empty GlassInfo instead of null while no control exists; once a control
        // exists the stored value is returned as is.
        if (!isDeviceConnected()) {
            return new GlassInfo();
        }
        return mGlassInfo;
    }

    /**
     * 监听传感器事件
     *
     * @param glassSensorListener 传感器接口
     */
    public void addGlassSensorListener(GlassSensorListener glassSensorListener) {
        synchronized (sync) {
            // Null and duplicate listeners are ignored, so adding the same listener twice still
            // gives a single callback per event.
            if (glassSensorListener != null && !mGlassSensorListeners.contains(glassSensorListener)) {
                mGlassSensorListeners.add(glassSensorListener);
            }
        }
    }

    @Override
    public void setGlassSensorListener(GlassSensorListener glassSensorListener) {
        // Despite the name this adds to the list rather than replacing earlier listeners.
        addGlassSensorListener(glassSensorListener);
    }

    /**
     * 移除监听传感器事件
     *
     * @param glassSensorListener 传感器接口
     */
    public void removeGlassSensorListener(GlassSensorListener glassSensorListener) {
        synchronized (sync) {
            if (glassSensorListener != null && mGlassSensorListeners.contains(glassSensorListener)) {
                mGlassSensorListeners.remove(glassSensorListener);
            }
        }
    }


    /**
     * 监听与USB OTG 设按键事件
     *
     * @param rkKeyListener 按键监听接口
     */
    public void setRkKeyListener(RKKeyListener rkKeyListener) {
        // Dereferences mKeyProcessor, so a processor must already be set; the builder calls
        // setRKKeyProcessor first for this reason.
        synchronized (sync) {
            // The static copy is kept so createGlassInfo can hand it to the processor again when a
            // new control is built.
            mRKKeyListener = rkKeyListener;
            mKeyProcessor.setRKKeyListener(rkKeyListener);
        }
    }

    /**
     * 对眼镜设置事件参数
     *
     * @param glassConfig 事件配置参数
     */
    public void setGlassConfig(GlassConfig glassConfig) {
        synchronized (sync) {
            // Stored statically for the same reason: createGlassInfo passes it to
            // mKeyProcessor.init on every reconnect.
            mGlassConfig = glassConfig;
            mKeyProcessor.setGlassConfig(glassConfig);
        }
    }

    public GlassConfig getGlassConfig() {
        synchronized (sync) {
            return mGlassConfig;
        }
    }

    /**
     * 获取硬件 id
     *
     * @return id
     */
    public String getHWOpticalId() {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return null;
            }
            String id = null;
            // null is returned both when disconnected and, in principle, when the control is
            // absent under the lock.
            if (mGlassControl != null) {
                id = mGlassControl.GetOpticalID();
            }
            return id;
        }
    }


    /**
     * 切换imu模式
     *
     * @param imuMode ImuData、ImuQuat
     * @param delay   模式切换时间
     * @return 未连接眼镜时返回 false
     */
    public boolean switchIMUMode(GlassControl.ImuMode imuMode, int delay) {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return false;
            }
            if (mGlassControl != null) {
                mGlassControl.SwitchIMUMode(imuMode, delay);
            }
            // true only means a control existed; the result of the mode switch itself is not
            // reported.
            return true;
        }
    }

    /**
     * 设置眼镜显示状态
     *
     * @param mode 2D or 3D mode
     * @return ture/false
     */
    public boolean setDisplayMode(GlassDisplayMode mode) {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return false;
            }
            if (mGlassControl != null) {
                // Unknow and Switching match no case and send nothing, yet the method still
                // returns true.
                switch (mode) {
                    case MODE_2D:
                        mGlassControl.GlassSetDisplayMode(GlassControl.DISPLAY_MODE.MODE_2D);
                        break;
                    case MODE_3D:
                        mGlassControl.GlassSetDisplayMode(GlassControl.DISPLAY_MODE.MODE_3D);
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    }

    /**
     * 获取眼镜当前显示状态
     *
     * @return 返回当前所处的状态
     */
    public GlassDisplayMode getDisplayMode() {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return GlassDisplayMode.Unknow;
            }
            // A false vsync status is reported as Switching before the mode is read. For example,
            // if vsync is locked and GetDisplayMode returns 1, the result is MODE_3D.
            if (!mGlassControl.GetVsyncStatus()) {
                return GlassDisplayMode.Switching;
            }
            int mode = mGlassControl.GetDisplayMode();
            switch (mode) {
                case 0:
                    return GlassDisplayMode.MODE_2D;
                case 1:
                    return GlassDisplayMode.MODE_3D;
                default:
                    break;
            }
            // Any value other than 0 or 1 falls through to MODE_2D instead of Unknow.
            return GlassDisplayMode.MODE_2D;
        }
    }

    /**
     * 设置眼镜屏幕亮度
     *
     * @param brightness 亮度值
     * @return true/false
     */
    public boolean setBrightness(int brightness) {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return false;
            }
            if (mGlassControl != null) {
                // The value is passed through unchanged; no range check is made here.
                mGlassControl.SetBrightness(brightness);
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * 统一设置左右眼镜屏幕亮度
     *
     * @param leftBrightness  左眼屏幕亮度
     * @param rightBrightness 右眼屏幕亮度
     * @return true/false
     */
    public boolean setBrightness(int leftBrightness, int rightBrightness) {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return false;
            }
            if (mGlassControl != null) {
                // index 1 is the left eye, 2 the right
                mGlassControl.SetBrightness(1, leftBrightness);
                mGlassControl.SetBrightness(2, rightBrightness);
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * 获取眼镜当前统一亮度
     *
     * @return 得到当前亮度值, 未连接眼镜时返回0
     */
    public int getBrightness() {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                // 0 doubles as the not-connected value, so callers cannot tell it apart from a
                // real brightness of 0.
                return 0;
            }
            if (mGlassControl != null) {
                return mGlassControl.GetBrightness();
            }
            return 0;
        }

    }

    /**
     * 获得当前眼镜当前眼睛的亮度值
     *
     * @param whichBrightness 当前哪只眼睛的亮度
     * @return 得到的当前亮度值, 未连接眼镜时返回0
     */
    public int getBrightness(int whichBrightness) {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return 0;
            }
            if (mGlassControl != null) {
                // The index is passed through as given; the two-eye setter uses 1 and 2.
                return mGlassControl.GetBrightness(whichBrightness);
            }
            return 0;
        }
    }

    /**
     * 注入滑动事件
     *
     * @param motionEvent 滑动事件
     * @return 此次调用的处理结果，未连接眼镜时返回 false
     */
    public boolean injectMotionEvent(MotionEvent motionEvent) {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return false;
            }
            if (mGlassControl != null) {
                // Returns whatever the control reports for the injected event; false also covers
                // the not-connected case.
                return mGlassControl.injectMotionEvent(motionEvent);
            }
            return false;
        }
    }

    /**
     * 重开眼镜线程
     */
    public void onResume() {
        // The control is resumed before the event stream, the reverse of the order used by
        // releaseGlassControl.
        synchronized (sync) {
            if (mGlassControl != null) {
                mGlassControl.onResume();
            }
            if (mGlassEvent != null) {
                mGlassEvent.onResume();
            }
        }
    }

    /**
     * 暂停眼镜用到的线程
     */
    public void onPause() {
        synchronized (sync) {
            if (mGlassControl != null) {
                mGlassControl.onPause();
            }
            if (mGlassEvent != null) {
                mGlassEvent.onPause();
            }
        }
    }

    /**
     * 设置按键处理类，默认使用RKKeyProcessor，若有自定义按键事件在RKKeyListener中让Processor处理则需要自实现
     *
     * @param keyProcessor 按键处理类
     */
    public void setRKKeyProcessor(GlassKeyEvent keyProcessor) {
        synchronized (sync) {
            // Replacing the processor does not move the key listener or config onto it;
            // setRkKeyListener and setGlassConfig must be called again, as build does.
            mKeyProcessor = keyProcessor;
        }
    }

    /**
     * 获取眼镜固件版本信息
     */
    public String getFirmwareVersion() {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return "";
            }
            // An empty string marks the not-connected case here and in the other version and name
            // getters.
            return mGlassControl.GetFirmwareVersion();
        }
    }

    /**
     * 获取眼镜硬件版本信息
     */
    public String getHardwareVersion() {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return "";
            }
            return mGlassControl.GetHardwareVersion();
        }
    }

    /**
     * 获取手机连接过眼镜的 Vendor Id
     *
     * @return vid
     */
    public int getVendorId() {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                // -1 marks the not-connected case, because 0 could be a real id.
                return -1;
            }
            return mGlassControl.GetVendorId();
        }
    }

    /**
     * 获取手机连接过眼镜的 Product Id
     *
     * @return pid
     */
    public int getProductId() {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return -1;
            }
            return mGlassControl.GetProductId();
        }
    }

    /**
     * 获取手机连接过眼镜的产品信息
     *
     * @return 产品信息
     */
    public String getProductName() {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return "";
            }
            return mGlassControl.GetProductName();
        }
    }


    /**
     * 释放 GlassControl
     */
    private void releaseGlassControl() {
        // Callers hold sync. Each object is paused before Release and its field is nulled, so
        // isDeviceConnected turns false right after this runs.
        if (mGlassEvent != null) {
            RKLogger.i("releaseGlassControl for Glass Event");
            mGlassEvent.onPause();
            mGlassEvent.Release();
            mGlassEvent = null;
        }
        if (mGlassControl != null) {
            RKLogger.i("releaseGlassControl for Glass Control");
            mGlassControl.onPause();
            mGlassControl.Release();
            mGlassControl = null;
        }
    }

    /**
     * 取消初始化
     */
    public void deInit() {
        // Releases the hardware first and then drops the key listener and sensor listeners, so no
        // later event reaches a caller.
        synchronized (sync) {
            releaseGlassControl();
            if (mKeyProcessor != null) {
                mKeyProcessor.setRKKeyListener(null);
            }
            mRKKeyListener = null;
            if (mGlassSensorListeners != null) {
                mGlassSensorListeners.clear();
            }
            hasInit.set(false);
            // The device flag is cleared before the check below, so the shared USB manager is shut
            // down only if voice and camera modes are also unused.
            RKGlassSDKConfig.getInstance()
                    .setDeviceModeUsed(false);
            RKUSBConnectManager.getInstance()
                    .removeGlassConnectCallback(mOnGlassConnectListener);
            if (!RKGlassSDKConfig.getInstance().isDeviceModeUsed() && !RKGlassSDKConfig.getInstance().isVoiceModeUsed()
                    && !RKGlassSDKConfig.getInstance().isCameraModeUsed()) {
                RKUSBConnectManager.getInstance()
                        .deInit();
            }
            // Cleared last; runnables that were already posted read this field when they run and
            // skip the callback once it is null.
            deviceOnGlassDeviceConnectListener = null;
        }
    }

    /**
     * 申请 USB OTG 设备权限
     */
    public boolean requestUSBDevicePermission() {
        return RKUSBConnectManager.getInstance()
                .requestUSBDevicePermission();
    }

    public void setUSBDevicePermissionCallback(OnUSBDevicePermissionListener onUSBDevicePermissionListener) {
        // A null listener is ignored instead of clearing one that was set before.
        if (onUSBDevicePermissionListener != null) {
            RKUSBConnectManager.getInstance()
                    .setUSBDevicePermissionCallback(onUSBDevicePermissionListener);
        }
    }

    /**
     * Builds a fresh control and event stream for the given device and replaces any earlier pair.
     * It throws on a null context or device, a missing UsbManager, or no permission, before any
     * state is touched.
     */
    private void createGlassInfo(Context context, UsbDevice device) {
        synchronized (sync) {
            if (context == null || device == null) {
                throw new RuntimeException("init failed! context or UsbDevice is null");
            }
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                throw new RuntimeException("can not get UsbManager");
            }
            if (!usbManager.hasPermission(device)) {
                throw new RuntimeException("device no permission" + device.getDeviceName());
            }
            RKLogger.i("RKGlassDevice ----->init Glass Control");
            // Earlier instances are released here without onPause, unlike releaseGlassControl, so
            // two controls never coexist.
            if (mGlassEvent != null) {
                RKLogger.i("RKGlassDevice ----->init Glass Control && release last Glass Event");
                mGlassEvent.Release();
                mGlassEvent = null;
            }
            if (mGlassControl != null) {
                RKLogger.i("RKGlassDevice ----->init Glass Control && release last Glass Control");
                mGlassControl.Release();
                mGlassControl = null;
            }
            mGlassControl = new GlassControl(context, new GlassStatusListener() {
                @Override
                public void onConnect() {
                    // Device info is captured once, when the control reports a connection, and is
                    // not refreshed until the next connect.
                    mGlassInfo = GlassInfo.GlassInfoBuilder.buildGlassInfo()
                            .withOpticalId(mGlassControl.GetOpticalID())
                            .withPcba(mGlassControl.GetPCBA())
                            .withSn(mGlassControl.GetSerialNumber())
                            .withTypeId(mGlassControl.GetTypeID())
                            .withVSyncStatus(mGlassControl.GetVsyncStatus())
                            .withSeed(mGlassControl.GetSeed())
                            .build();
                }

                @Override
                public void onDisconnect() {
                    super.onDisconnect();
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                }
            });
            mGlassEvent = new GlassEvent(context);
            // Hooks the hardware event stream into mOnGlassEvent, which fans events out to the key
            // processor and sensor listeners.
            mGlassEvent.SetOnGlassEvent(mOnGlassEvent);
            // The processor is re-initialised with the stored config and key listener, so settings
            // made before a reconnect still apply.
            mKeyProcessor.init(mGlassConfig, mRKKeyListener);
        }
    }

    /**
     * Logs a warning with the current call stack whenever no control exists; every guarded public
     * method goes through here.
     */
    private boolean isDeviceConnected() {
        if (mGlassControl == null) {
            RKLogger.w("GlassControl is null, please check usb device connection!\n" + StackUtil.getStack());
        }
        return mGlassControl != null;
    }
 /**
  * Same test as isDeviceConnected but without the warning log.
  */
 public boolean checkDeviceConnected() {

        return mGlassControl != null;
    }


    /**
     * Runs the hardware callbacks. Key and touch input goes to the current key processor if one is
     * set, and each sensor callback goes to every registered listener in order of registration.
     */
    private final OnGlassEvent mOnGlassEvent = new OnGlassEvent() {
        @Override
        public void OnKeyPress(int keyId, boolean isPress) {
            RKLogger.i("onKeyPress:" + keyId + " time:" + SystemClock.uptimeMillis() + "  ispress= " + isPress);
            if (mKeyProcessor != null) {
                mKeyProcessor.onKeyPress(keyId, isPress);
            }
        }

        @Override
        public void OnTouchPress(int status) {
            RKLogger.i("onTouchPress:", String.valueOf(status));
            if (mKeyProcessor != null) {
                mKeyProcessor.onTouchPress(status);
            }
        }

        @Override
        public void OnTouchEvent(int gesture, int distance) {
            RKLogger.i("onTouchEvent:", String.valueOf(gesture), String.valueOf(distance));
            if (mKeyProcessor != null) {
                mKeyProcessor.onTouchEvent(gesture, distance);
            }
        }

        @Override
        public void OnRotationVectorUpdate(long timestamp, float[] values) {
            // Loops read the list without sync; the copy-on-write list gives each loop a fixed
            // snapshot.
            for (GlassSensorListener listener : mGlassSensorListeners) {
                listener.OnRotationVectorUpdate(timestamp, values);
            }
        }

        @Override
        public void OnGameRotationVectorUpdate(long timestamp, float[] values) {
            for (GlassSensorListener listener : mGlassSensorListeners) {
                listener.OnGameRotationVectorUpdate(timestamp, values);
            }
        }

        @Override
        public void OnPSensorUpdate(boolean data) {
            RKLogger.i("OnPSensorUpdate-------->status = " + data);
            for (GlassSensorListener listener : mGlassSensorListeners) {
                listener.onPSensorUpdate(data);
            }
        }

        @Override
        public void OnLSensorUpdate(int data) {
            RKLogger.i("onLsensorUpdate:" + data);
            for (GlassSensorListener listener : mGlassSensorListeners) {
                listener.onLSensorUpdate(data);
            }
        }

        @Override
        public void OnAcceleratorMeterEvent(long timestamp, float[] values) {
            for (GlassSensorListener listener : mGlassSensorListeners) {
                listener.OnAcceleroMeterEvent(timestamp, values);
            }
        }

        @Override
        public void OnMagnetFieldEvent(long timestamp, float[] values) {
            for (GlassSensorListener listener : mGlassSensorListeners) {
                listener.OnMagnetFieldEvent(timestamp, values);
            }
        }

        @Override
        public void OnGyroscopeEvent(long timestamp, float[] values) {
            for (GlassSensorListener listener : mGlassSensorListeners) {
                listener.OnGyroscopEvnet(timestamp, values);
            }
        }

        @Override
        public void OnVsyncTimeUpdate(long vsynctime) {
            for (GlassSensorListener listener : mGlassSensorListeners) {
                listener.OnVsyncTimeUpdate(vsynctime);
            }
        }
    };

    /**
     * 读取 OST 中的文件
     *
     * @param filename 文件名
     * @return 未连接眼镜时返回 false
     */
    public boolean glassOSTReadFile(String filename) {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return false;
            }
            return mGlassControl.GlassReadFile(filename);
        }
    }

    @Override
    public boolean glassOSTWriteFile(String localFilePath) {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return false;
            }
            return mGlassControl.GlassWriteFile(localFilePath);
        }
    }

    @Override
    public boolean glassOSTDelFile(String fileKeyName) {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return false;
            }
            return mGlassControl.GlassDelFile(fileKeyName);
        }
    }

    /**
     * 查找 OST 中的文件
     *
     * @param filename 文件名
     * @return 未连接眼镜时返回 false
     */
    public boolean glassOSTSearchFile(String filename) {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return false;
            }
            return mGlassControl.GlassSearchFile(filename);
        }
    }

    /**
     * 获取 OST 中文件的数量
     *
     * @return 文件数量，未连接眼镜时返回0
     */
    public int glassOSTListFileCount() {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return 0;
            }
            return mGlassControl.GlassListFile();
        }
    }

    /**
     * 列取 OST 中所有的文件名
     *
     * @return 文件名，未连接眼镜时返回 null
     */
    public String[] glassOSTListFileName() {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return null;
            }
            return mGlassControl.GlassListFileName();
        }
    }

    /**
     * 获得眼镜的纳秒时间
     *
     * @return 纳秒时间，未连接眼镜时返回 null
     */
    public long[] glassGetTimeNano() {
        synchronized (sync) {
            if (!isDeviceConnected()) {
                return null;
            }
            return mGlassControl.GlassGetTimeNano();
        }
    }

    private OnGlassConnectListener mOnGlassConnectListener = new OnGlassConnectListener() {
        @Override
        public void onGlassConnected(UsbDevice glass) {
            RKLogger.i("RKGlassDevice---->onGlassConnected is called && init GLASS Control");
            // Builds the control on whatever thread delivers the USB callback, then posts the
            // connected notice to the UI thread with the same delay of 200 used in init.
            createGlassInfo(mContextRef.get(), glass);
            if (deviceOnGlassDeviceConnectListener != null) {
                ThreadPoolHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // deInit may have cleared the listener since this was posted.
                        OnGlassDeviceConnectListener listener = deviceOnGlassDeviceConnectListener;
                        if (listener != null) {
                            listener.onGlassDeviceConnected(RKUSBConnectManager.getInstance()
                                    .getRKGlassDevice());
                        }
                    }
                }, 200);
            }
        }

        @Override
        public void onGlassDisconnected() {
            // Info is cleared and the control released under sync, after any call in progress,
            // before the listener is told. The disconnect callback runs on the calling thread, not
            // posted to the UI thread.
            synchronized (sync) {
                mGlassInfo = null;
                releaseGlassControl();
            }
            if (deviceOnGlassDeviceConnectListener != null) {
                deviceOnGlassDeviceConnectListener.onGlassDeviceDisconnected();
            }
        }

        @Override
        public void onGlassCameraConnected(UsbDevice glassCamera) {

        }

        @Override
        public void onGlassCameraDisConnected() {

        }
    };

    /**
     * Result type of getDisplayMode; setDisplayMode acts only on the two MODE values.
     */
    public enum GlassDisplayMode {
        MODE_2D, //2D 显示模式
        MODE_3D, //3D 显示模式
        Unknow,  //无法获取眼镜状态
        Switching; //眼镜处于信号未锁定状态，正在切换状态中
    }

    /**
     * Configures the shared instance rather than a new one: every build returns the same object
     * and overwrites its processor, key listener and config.
     */
    public static final class RKGlassDeviceBuilder {
        private GlassKeyEvent keyProcessor;
        private GlassSensorListener glassSensorListener;
        private RKKeyListener rkKeyListener;
        private GlassConfig glassConfig;

        private RKGlassDeviceBuilder() {
        }

        public static RKGlassDeviceBuilder buildRKGlassDevice() {
            return new RKGlassDeviceBuilder();
        }

        public RKGlassDeviceBuilder withKeyProcessor(GlassKeyEvent keyProcessor) {
            this.keyProcessor = keyProcessor;
            return this;
        }

        public RKGlassDeviceBuilder withGlassSensorEvent(GlassSensorListener glassSensorListener) {
            this.glassSensorListener = glassSensorListener;
            return this;
        }

        public RKGlassDeviceBuilder withRKKeyListener(RKKeyListener rkKeyListener) {
            this.rkKeyListener = rkKeyListener;
            return this;
        }

        public RKGlassDeviceBuilder withGlassConfig(GlassConfig glassConfig) {
            this.glassConfig = glassConfig;
            return this;
        }

        public RKGlassDevice build() {
            // Gets the shared instance, whose create also stores it in mInstance.
            RKGlassDevice rkGlassDevice = RKGlassDevice.singleton.get();
            if (keyProcessor == null) {
                keyProcessor = RKKeyProcessor.getInstance();
            }
            // The default config uses a click delay of 300 and a long-click time of 500.
            if (glassConfig == null) {
                glassConfig = GlassConfig.GlassConfigBuilder.buildGlassConfig()
                        .withClickDelayTime(300L)
                        .withLongClickTime(500L)
                        .build();
            }
            // The processor is set before the listener and config because both setters pass their
            // value to mKeyProcessor.
            rkGlassDevice.setRKKeyProcessor(keyProcessor);
            // Even a null key listener is applied, so a build without one removes any listener set
            // before.
            rkGlassDevice.setRkKeyListener(rkKeyListener);
            // Sensor listeners only accumulate: a null is ignored, and earlier ones are kept.
            rkGlassDevice.addGlassSensorListener(glassSensorListener);
            rkGlassDevice.setGlassConfig(glassConfig);
            // Fields are reset so reusing this builder does not apply the same values again.
            keyProcessor = null;
            glassConfig = null;
            glassSensorListener = null;
            rkKeyListener = null;
            return rkGlassDevice;
        }
    }
}
