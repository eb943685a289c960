/*
 * Exposes the glass device to Unity as the "UXRUSBDevice" service, whose @UnityMethod calls read
 * and set brightness, display mode, glass info and USB ids, and return the latest IMU samples.
 * onCreate creates a DSDCHandler, disables it and registers with UVCDevicePresenter. On connect it
 * notifies IUSBStatusCallback subscribers and switches the glass to 3D when needed. Sensor
 * callbacks cache each stream, and each rotation-vector update bundles the cache into JSON for the
 * IMU callback and Unity. Screen on and off map to disabling and enabling the DSDC handler, which
 * clears or shows a black presentation fragment.
 */
package com.qualerix.uxr.usbdevice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.qualerix.axr.phone.glassdevice.Constant;
import com.qualerix.axr.phone.glassdevice.RKGlassDevice;
import com.qualerix.axr.phone.glassdevice.hw.GlassSensorListener;
import com.qualerix.dsdc.DSDCHandler;
import com.qualerix.dsdc.DSDCMainFragment;
import com.qualerix.unitycallbridge.Command.CallbackBean;
import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.annotation.UnityMethod;
import com.qualerix.unitycallbridge.annotation.UnityParam;
import com.qualerix.unitycallbridge.annotation.UnityService;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.UXRBaseFragment;
import com.qualerix.uxrunityplugin.R;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@UnityService("UXRUSBDevice")
public class UXRUSBDeviceFragment extends UXRBaseFragment {
    /**
     * Handler() with no Looper argument binds to the thread that initialises this class; the
     * camera and screen methods post their work there.
     */
    private static final Handler mainHandler = new Handler();
    private DSDCHandler dSDCHandler;
    private DSDCMainFragment dsdcFragment;
    /**
     * Matched in onRequestPermissionsResult so that only this fragment's camera request starts the
     * camera.
     */
    private int PERMISSION_REQUEST_CODE = 0x10;
    public static String[] permissions = new String[] {
            Manifest.permission.CAMERA
    };

    /**
     * Read by onResume and getWearStatus; nothing in this class assigns it after initialisation,
     * so both see true.
     */
    private boolean isWearGlass = true;
    /**
     * Set in onPause and cleared in onResume; while it is true, setScreenStatus drops requests
     * rather than queuing them.
     */
    private boolean isPause = false;
    private int mLastBrightNess;

    /**
     * Subscribers for connect, disconnect and proximity events; setUSBStatusCallback skips a
     * callback that is already present.
     */
    private List<IUSBStatusCallback> usbStatusCallbacks = new ArrayList<>();
    /**
     * Latest arrays from the sensor listener, kept by reference as delivered; each is null until
     * its first event arrives.
     */
    private float[] mGlassRotationData;
    private float[] mGlassGameRotationData;
    private float[] mGlassAccData;
    private long mGlassTimeStamp;
    private float[] mGlassMagnetData;
    private float[] mGlassGyroData;
    /**
     * When non-null, each rotation-vector update is also sent to Unity through UnityCallBridge
     * with the JSON as its parameter.
     */
    CallbackBean mCallbackBean;
    IImuDataCallback mImuDataCallback;

    public void setUSBStatusCallback(IUSBStatusCallback callback) {
        LogX.i("setUSBStatusCallback");
        if (!usbStatusCallbacks.contains(callback)) {
            usbStatusCallbacks.add(callback);
        }
    }

    @UnityMethod
    public boolean isUSBConnect() {
        LogX.i("isUSBConnect");
        return RKGlassDevice.getInstance().checkDeviceConnected();
    }

    /**
     * Only the rotation-vector callback publishes; the others just store. So output follows the
     * rotation-vector rate, and the other arrays may come from earlier events or still be null.
     */
    private GlassSensorListener glassSensorListener = new GlassSensorListener() {
        @Override
        public void OnRotationVectorUpdate(long timestamp, float[] data) {
            mGlassRotationData = data;
            if (mImuDataCallback != null) {
                // The same GlassData object is refilled before each serialisation, so each JSON
                // string is a snapshot at that call. Its timestamp is the rotation-vector one, not
                // the accelerometer one that getGlassTimeStamp returns.
                mGlassData.mGlassTimeStamp= timestamp;
                mGlassData.mGlassAccData = mGlassAccData;
                mGlassData.mGlassMagnetData = mGlassMagnetData;
                mGlassData.mGlassGyroData = mGlassGyroData;
                mGlassData.mGlassGameRotationData = mGlassGameRotationData;
                mGlassData.mGlassRotationData = mGlassRotationData;
                mImuDataCallback.onImuData(mGson.toJson(mGlassData));
            }
            if (mCallbackBean != null) {
                mGlassData.mGlassTimeStamp= timestamp;
                mGlassData.mGlassAccData = mGlassAccData;
                mGlassData.mGlassMagnetData = mGlassMagnetData;
                mGlassData.mGlassGyroData = mGlassGyroData;
                mGlassData.mGlassGameRotationData = mGlassGameRotationData;
                mGlassData.mGlassRotationData = mGlassRotationData;
                mCallbackBean.setParam(mGson.toJson(mGlassData));
                UnityCallBridge.notifyUnityCall(mCallbackBean);
            }
        }

        @Override
        public void OnGameRotationVectorUpdate(long timestamp, float[] data) {
            mGlassGameRotationData = data;
        }

        @Override
        public void OnAcceleroMeterEvent(long timestamp, float[] data) {
            mGlassAccData = data;
            // mGlassTimeStamp follows accelerometer events only.
            mGlassTimeStamp = timestamp;
        }

        @Override
        public void OnMagnetFieldEvent(long timestamp, float[] data) {
            mGlassMagnetData = data;
        }

        @Override
        public void OnGyroscopEvnet(long timestamp, float[] data) {
            mGlassGyroData = data;
        }

        @Override
        public void onLSensorUpdate(int lux) {

        }

        // Passes the proximity flag unchanged to every status subscriber.
        @Override
        public void onPSensorUpdate(boolean present) {
            LogX.i("onPSensorUpdate b: " + present);
            for (IUSBStatusCallback callback : usbStatusCallbacks) {
                callback.onPSensorUpdate(present);
            }
        }

        @Override
        public void OnVsyncTimeUpdate(long timestamp) {

        }
    };
    GlassData mGlassData = new GlassData();
    /**
     * serializeSpecialFloatingPointValues lets Gson write NaN and Infinity in sensor arrays;
     * without it Gson throws an IllegalArgumentException on such values.
     */
    Gson mGson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
    /**
     * Gson takes JSON keys from these field names, for example
     * {"mGlassTimeStamp":123,"mGlassRotationData":[...]}, and by default leaves out arrays that
     * are still null.
     */
    static class GlassData {
        long mGlassTimeStamp;
        float[] mGlassRotationData;
        float[] mGlassGameRotationData;
        float[] mGlassAccData;
        float[] mGlassMagnetData;
        float[] mGlassGyroData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Disabling at once starts with the screen on, since getScreenStatus reports on while the
        // handler is disabled.
        dSDCHandler = new DSDCHandler(UnityPlayer.currentActivity, mDSDCListener);
        dSDCHandler.disable();

        initUSBDevice();

        // Called here for its log of the last display's size; the returned flag is not kept.
        checkGlassDisplay3D();
        LogX.i("-uxr- DisplayMetrics: " + getResources().getDisplayMetrics().toString());
    }

    @UnityMethod
    public UXRUSBDeviceFragment getInstance() {
        LogX.i("getInstance");
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause  = false;
        // Returning from pause always turns the screen back on while wear status is true.
        if (isWearGlass) {
            dSDCHandler.disable();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    public void onDestroy() {
        LogX.i("onDestroy");
        // Cleared before release, so a disconnect reported while the device is torn down reaches
        // no subscriber.
        usbStatusCallbacks.clear();
        releaseUsbDevice();
        super.onDestroy();
    }

    /**
     * Treats the last display in the list as the glass. The result is true only with at least two
     * displays and that display wider than 2000 pixels: 3840 gives true, 1920 gives false, and a
     * single display leaves the width at 0 and gives false.
     */
    boolean checkGlassDisplay3D() {
        DisplayManager dm = (DisplayManager)UnityPlayer.currentActivity.getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = dm.getDisplays();
        int glasswidth = 0;
        if (displays.length > 1) {
            Display gDisplay = displays[displays.length - 1];
            Point point = new Point();
            gDisplay.getRealSize(point);
            LogX.i("-uxr- checkGlassDisplay3D :" + point);
            glasswidth = point.x;
        }
        return (displays !=null) && (displays.length >= 2) && (glasswidth > 2000);
    }

    /**
     * Callbacks arrive on whatever thread UVCDevicePresenter delivers them on; the connect branch
     * can block that thread in its polling loop.
     */
    private void initUSBDevice() {
        UVCDevicePresenter.init(new UVCDevicePresenter.IUsbDeviceListener() {
            @Override
            public void onGlassConnected(boolean connect, UsbDevice usbDevice) {
                LogX.i("-uxr- onGlassConnected isConnected:" + connect);

                if(!connect) {
                    for (IUSBStatusCallback call : usbStatusCallbacks) {
                        call.onUSBDisconnect();
                    }
                }
                else {
                    for (IUSBStatusCallback call : usbStatusCallbacks) {
                        call.onUSBConnect();
                    }
                    // Stores the brightness read at each connect in mLastBrightNess.
                    mLastBrightNess = getBrightness();
                    LogX.i("-uxr- glass connect with brightness:" + mLastBrightNess);
                    LogX.w("-uxr- 2 DisplayMode: " + getDisplayMode());
                    // Mode codes from getDisplayMode are 0 unknown, 1 switching, 2 other and 3 for
                    // 3D, so any mode other than 3D triggers a switch.
                    if (getDisplayMode() < 3) {
                        LogX.w("-uxr- DisplayMode: " + getDisplayMode() + ", will switch.");
                        setGlass3DMode();
                    }
                    LogX.w("-uxr- 3 DisplayMode: " + getDisplayMode());
                    // busy-wait while the glass reports it is switching; a glass that stays in 2D
                    // or goes away ends the wait
                    while (getDisplayMode() == 1) {
                        LogX.w("-uxr- DisplayMode: " + getDisplayMode() + ", switching...");
                    }

                    LogX.w("-uxr- DisplayMode: " + getDisplayMode() + ", switch over");
                }
            }

            @Override
            public void onUSBPermissionCanceled() {
                LogX.i("-uxr- onUSBPermissionCanceled. " );
                // A cancel requests permission again straight away, so the prompt comes back each
                // time it is cancelled.
                UVCDevicePresenter.requestUSBPermission(this);
            }

        });
    }

    /**
     * Only starts the permission check; the camera is set up by initUSBCameraWhenGranted once
     * CAMERA is granted.
     */
    @UnityMethod
    public void initUSBCamera() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LogX.i("requestPermission");
                requestPermission();
            }
        });
    }

    /**
     * The camera is opened only when the presenter reports it connected; a permission cancel and
     * frame data are ignored by this listener.
     */
    private void initUSBCameraWhenGranted() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LogX.i("initUSBCamera");
                UVCCameraPresenter.init(new UVCCameraPresenter.IUsbCameraListener() {
                    @Override
                    public void onGlassCameraConnected(boolean connect, UsbDevice usbDevice) {
                        if (connect) {
                            UVCCameraPresenter.openCamera();
                        }
                    }

                    @Override
                    public void onGlassCameraPermissionCanceled() {
                    }

                    @Override
                    public void onData(byte[] data, int width, int height) {
                    }
                });
            }
        });
    }

    /**
     * Closes the camera before deinitialising the presenter, both in one posted task so they keep
     * that order.
     */
    @UnityMethod
    public void releaseUSBCamera() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LogX.i("releaseUSBCamera");
                UVCCameraPresenter.closeCamera();
                UVCCameraPresenter.deInit();
            }
        });
    }

    private void killself() {
        LogX.w("System will exit!!!");
        UnityPlayer.currentActivity.finish();
        System.exit(0);
    }

    /**
     * Acts only while wear status is true and the requested state differs from the current one;
     * the check runs later, when the posted task runs.
     */
    @UnityMethod("setScreenStatusByKeyOrVoice")
    public void setScreenStatusByKeyOrVoice(@UnityParam("isScreenOn")boolean isScreenOn) {
        LogX.i("setScreenStatusByKeyOrVoice = " + isScreenOn);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getWearStatus()) {
                    if (getScreenStatus() != isScreenOn) {
                        setScreenStatus(isScreenOn);
                    }
                }
            }
        });
    }

  /**
   * true means screen on, so the handler is disabled; false enables it, which shows the black
   * presentation. Calls made while paused are dropped.
   */
  public void setScreenStatus(boolean status) {
        if (isPause) return;
        if (status) {
            dSDCHandler.disable();
        } else {
            dSDCHandler.enable();
        }

    }

    /**
     * The screen counts as on whenever the DSDC handler is not enabled.
     */
    public boolean getScreenStatus() {
        return !dSDCHandler.isEnabled();
    }

    public boolean getWearStatus() {
        return isWearGlass;
    }

    private void releaseUsbDevice() {
        LogX.i("releaseUsbDevice");
        // Posted to the UI thread, so the device is deinitialised after onDestroy has returned
        // when this is called on that thread.
        UnityPlayer.currentActivity.runOnUiThread(()-> UVCDevicePresenter.deInit());
    }

    /**
     * Clamps to the range 10 to 100 before sending, so 150 becomes 100 and 0 becomes 10.
     */
    @UnityMethod
    public void setBrightness(@UnityParam("value") int value) {
        if (value > 100) {
            value = 100;
        }
        if (value < 10) {
            value = 10;
        }
        RKGlassDevice.getInstance().setBrightness(value);
    }

    @UnityMethod
    public int getBrightness() {
        return RKGlassDevice.getInstance().getBrightness();
    }

    @UnityMethod
    public int getDisplayMode() {
        // Each branch queries the device again, so the mode can change between checks. A null or
        // Unknow mode gives 0, and any mode not named here, such as MODE_2D, gives 2.
        if (RKGlassDevice.getInstance().getDisplayMode() == null || RKGlassDevice.getInstance().getDisplayMode() == RKGlassDevice.GlassDisplayMode.Unknow) {
            return 0;
        } else if (RKGlassDevice.getInstance().getDisplayMode() == RKGlassDevice.GlassDisplayMode.Switching) {
            return 1;
        } else if (RKGlassDevice.getInstance().getDisplayMode() == RKGlassDevice.GlassDisplayMode.MODE_3D) {
            return 3;
        } else {
            return 2;
        }
    }

    @UnityMethod
    public void setGlass3DMode() {
        // Only a request; completion shows up as getDisplayMode leaving 1, which the connect
        // handler polls for.
        RKGlassDevice.getInstance().setDisplayMode(RKGlassDevice.GlassDisplayMode.MODE_3D);
    }

    @UnityMethod
    public void setGlass2DMode() {
        RKGlassDevice.getInstance().setDisplayMode(RKGlassDevice.GlassDisplayMode.MODE_2D);
    }

    @UnityMethod
    public String getGlassSN() {
        return RKGlassDevice.getInstance().getGlassInfo().getSn();
    }

    @UnityMethod
    public String getGlassTypeId() {
        return RKGlassDevice.getInstance().getGlassInfo().getTypeId();
    }

    @UnityMethod
    public String getGlassSeed() {
        return RKGlassDevice.getInstance().getGlassInfo().getSeed();
    }

    @UnityMethod
    public String getGlassName() {
        // Returns "UNKNOWN" only when no USB device is attached. HashMap iteration order is
        // unspecified, so without a vendor match which device comes last is arbitrary.
        // getProductName can return null.
        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        String drivername = "UNKNOWN";
        for (String k : deviceList.keySet()) {
            UsbDevice usb = deviceList.get(k);
            drivername = usb.getProductName();
            // stop at the glass's vendor id; otherwise the last device wins
            if (usb.getVendorId() == Constant.QUALERIX_USB_VENDOR_ID) {
                break;
            }
        }
        return drivername;
    }

    @UnityMethod
    public int getGlassPID() {
        UsbManager usbManager = (UsbManager) getActivity().getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        // Stays 0 when no USB device is attached.
        int pid = 0;
        for (String k : deviceList.keySet()) {
            UsbDevice usb = deviceList.get(k);
            pid = usb.getProductId();
            // stop at the glass's vendor id; otherwise the last device wins
            if (usb.getVendorId() == Constant.QUALERIX_USB_VENDOR_ID) {
                break;
            }
        }
        return pid;
    }


    @UnityMethod
    public void registerGlassSensorEvent() {
        LogX.i("-uxr- registerGlassSensorEvent");
        // Until this is called the sensor fields stay null and nothing is published to Unity or
        // the IMU callback.
        RKGlassDevice.getInstance().addGlassSensorListener(glassSensorListener);
    }

    @UnityMethod
    public void unregisterGlassSensorEvent() {
        LogX.i("-uxr- unregisterGlassSensorEvent");
        RKGlassDevice.getInstance().removeGlassSensorListener(glassSensorListener);
    }

    /**
     * Replaces any earlier bean, so only one Unity target receives the IMU JSON at a time.
     */
    @UnityMethod
    public void registerGlassData(CallbackBean callbackBean) {
        mCallbackBean = callbackBean;
    }

    public void setImuDataCallback(IImuDataCallback callback) {
        mImuDataCallback = callback;
    }

    /**
     * Returns the stored array itself, the same object the sensor listener delivered, or null
     * before the first event.
     */
    @UnityMethod
    public float[] getGlassRotationData() {
       return mGlassRotationData;
    }

    @UnityMethod
    public float[] getGlassGameRotationData() {
        return mGlassGameRotationData;
    }

    @UnityMethod
    public float[] getGlassAccData() {
        return mGlassAccData;
    }


    @UnityMethod
    public long getGlassTimeStamp() {
        return mGlassTimeStamp;
    }

    @UnityMethod
    public float[] getGlassMagnetData() {
        return mGlassMagnetData;
    }

    @UnityMethod
    public float[] getGlassGyroData() {
        return mGlassGyroData;
    }

    @UnityMethod
    public String getOSTInfo() {
        // The connection check only feeds the log line and does not gate the lookup.
        LogX.i("getOSTInfo: " + this.isUSBConnect());
        String path = "";
        String[] paths = RKGlassDevice.getInstance().glassOSTListFileName();
        // Returns null when the device lists no files.
        if (paths == null || paths.length <= 0) {
            LogX.e("paths is null");
            return null;
        }

        String configName;
        // A single listed name is used as is; with several, a fixed calibration file name is
        // chosen instead.
        if (paths.length == 1) {
            LogX.i("paths[0]: " + paths[0]);
            configName = paths[0];
        } else {
            configName =  "device_AndroidGlass_calib.json";
        }

        if (!RKGlassDevice.getInstance().glassOSTSearchFile(configName)) {

            LogX.e("glassOSTSearchFile failed");
            return null;
        }

        // Path under the external storage's Documents folder; it is returned only after both the
        // search and the read succeed.
        path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Documents/" + configName;
        if (!RKGlassDevice.getInstance().glassOSTReadFile(path)) {
            LogX.e("glassOSTReadFile failed");
            return null;
        }

        return path;
    }

    /**
     * One missing permission is enough to request the whole array; when all are granted the camera
     * is set up without a prompt.
     */
    private void requestPermission() {
        boolean granted = true;
        if (permissions == null) {
            LogX.e("no permission!!");
            return;
        }

        for (String s : permissions) {
            if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, s) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        if (granted) {
            initUSBCameraWhenGranted();
        } else {
            requestPermissions(permissions, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array leaves granted true and so starts camera setup; any denied
        // entry shows a toast instead.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults != null) {
            boolean granted =true;
            for(int result: grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                initUSBCameraWhenGranted();
            } else {
                LogX.i("onGlassCameraPermissionCanceled. ");
                Toast.makeText(UnityPlayer.currentActivity, R.string.no_camera_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * showPresentation puts a DSDCMainFragment with the glass-screen layout on the given display
     * under the tag "Black". clearPresentation dismisses it and sets the field to null, so a
     * second clear does nothing.
     */
    DSDCHandler.Listener mDSDCListener = new DSDCHandler.Listener() {
        @Override
        public void showPresentation(Display display) {
            dsdcFragment = DSDCMainFragment.newInstance(UnityPlayer.currentActivity, display, mDSDCFragListener, R.layout.layout_glass_screen);
            dsdcFragment.show(getFragmentManager(), "Black");

        }

        @Override
        public void clearPresentation(boolean ensureRemoved) {
            if (dsdcFragment != null) {
                dsdcFragment.dismiss();
               dsdcFragment = null;
            }
        }
    };

    /**
     * All three presentation callbacks are empty, so fragment readiness, end and cancel have no
     * effect here.
     */
    DSDCMainFragment.Listener mDSDCFragListener = new DSDCMainFragment.Listener() {
        @Override
        public void dsdcReady(View view) {

        }

        @Override
        public void dsdcEnd(View view) {

        }

        @Override
        public void onPresentationCancel() {

        }
    };
}
