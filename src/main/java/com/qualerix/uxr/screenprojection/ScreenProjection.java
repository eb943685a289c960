/*
 * Exposes screen projection to Unity through a fragment. startScreenProjection checks the product,
 * the running state and Wi-Fi. With preview requested, it sets up a UVC camera whose NV21 frames
 * go to native ARGB conversion. It then stores the requested size in static fields and binds
 * LocalService, whose connection callback starts the projection. stopScreenProjection tears down
 * the camera, then the projection, then the binding. The static AppData and PreferencesHelper are
 * created lazily by whichever Unity call first needs them and are shared through static getters.
 */
package com.qualerix.uxr.screenprojection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.qualerix.unitycallbridge.annotation.UnityMethod;
import com.qualerix.unitycallbridge.annotation.UnityParam;
import com.qualerix.unitycallbridge.annotation.UnityService;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.UXRBaseFragment;
import com.qualerix.uxr.screenprojection.data.AppData;
import com.qualerix.uxr.screenprojection.data.local.PreferencesHelper;
import com.qualerix.uxr.screenprojection.service.LocalService;
import com.qualerix.uxr.usbdevice.IUVCCameraCallback;
import com.qualerix.uxr.usbdevice.IUVCDataCallback;
import com.qualerix.uxr.usbdevice.UVCCameraControl;

@UnityService("ScreenProjection")
public class ScreenProjection extends UXRBaseFragment {
    private static final String TAG = "ScreenProjection";

    static {
        // Loads the native library that backs Nv21ToARGB; it runs once when the class is
        // initialised, before any frame can be converted.
        System.loadLibrary("screenprojection_jni");
    }

    private static AppData sAppData;

    private static PreferencesHelper sPreferencesHelper;

    private static final Handler sHandler = new Handler();

    /**
     * Updated by each accepted startScreenProjection call, so other code reading these statics
     * sees the size of the latest request, 640 by 360 until then.
     */
    public static int sWidth = 640;
    public static int sHeight = 360;

    public static AppData getAppData() {
        return sAppData;
    }

    public static PreferencesHelper getAppPreference() {
        return sPreferencesHelper;
    }

    /**
     * Binder from the connection callback, used by stopScreenProjection to stop projecting; it
     * stays null until the service connects.
     */
    private LocalService.InnerBinder mLocalService;

    /**
     * Sizes passed to the native converter; they are overwritten with the camera's real preview
     * size in getPreviewData and default to 640 by 360.
     */
    private int mPreviewW = 640;
    private int mPreviewH = 360;

    /**
     * Volatile so a read on another thread sees the latest value written by the connection
     * callback or by stop.
     */
    private volatile boolean mProjecting;
    /**
     * True from the bind request until stop unbinds, so a stop before the connection still unbinds.
     */
    private boolean mBound;

    private UVCCameraControl mUvcCameraControl;
    private byte[] mPreviewData;
    private boolean mNeedPreview;
    /**
     * True only when this class had to open the camera itself, so stop deinitialises only a camera
     * it opened.
     */
    private boolean mNeedOpenCamera;

    public ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogX.i("onServiceConnected");
            // The cast relies on LocalService returning its InnerBinder; projection is marked as
            // running only after startProjection returns here.
            mLocalService = (LocalService.InnerBinder) service;
            mLocalService.startProjection();
            mProjecting = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogX.i("onServiceDisconnected");
            // Drops only the binder reference; mProjecting and mBound are left as they are.
            mLocalService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogX.i("onCreate");
        super.onCreate(savedInstanceState);
        LogX.setLevel(LogX.Level.INFO);
    }

    /**
     * Replaces both shared static helpers; the preferences helper takes the application context
     * rather than the fragment's.
     */
    private void initAppData() {
        LogX.i("initAppData");
        sAppData = new AppData(getContext());
        sPreferencesHelper = new PreferencesHelper(getContext().getApplicationContext());
    }

    @UnityMethod
    public boolean isQualerixProduct() {
        LogX.i("isQualerixProduct");
        return isQualerixProductInter();
    }

    @UnityMethod
    public int startScreenProjection(@UnityParam("width") int width,
                                      @UnityParam("height") int height,
                                      @UnityParam("needPreview") boolean needPreview) {
        LogX.i("startScreenProjection");
        if(!isQualerixProduct()){
            LogX.e("Not Qualerix Air!");
            return 0;
        }
        if (mProjecting) {
            LogX.e("Already Projecting!");
            return 1;
        }

        // Created before the Wi-Fi check, although isWifiConnected would also create it.
        if (sAppData == null) {
            initAppData();
        }

        if (!isWifiConnected()) {
            LogX.e("Wifi Not Connected!");
            return 3;
        }

        LogX.i("width: " + width);
        LogX.i("height: " + height);
        LogX.i("needPreview: " + needPreview);
        mNeedPreview = needPreview;
        if (needPreview) {
            mUvcCameraControl = new UVCCameraControl();
            // If the camera is closed, reading data waits for onStartPreview after initCamera; if
            // it is already open, reading starts at once.
            if(!mUvcCameraControl.isCameraOpen()){
                mNeedOpenCamera = true;
                mUvcCameraControl.setUVCCameraCallback(new IUVCCameraCallback() {
                    @Override
                    public void onCameraConnect() {

                    }

                    @Override
                    public void onCameraDisconnect() {

                    }

                    @Override
                    public void onCameraPermissionDenied() {

                    }

                    @Override
                    public void onOpen() {

                    }

                    @Override
                    public void onStartPreview() {
                        LogX.i("onStartPreview");
                        getPreviewData();
                    }

                    @Override
                    public void onStopPreview() {

                    }

                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onCaptureResult(String path) {

                    }

                    @Override
                    public void onStartRecording() {

                    }

                    @Override
                    public void onStopRecording() {

                    }

                    @Override
                    public void onRecordResult(String path) {

                    }
                });

                mUvcCameraControl.initCamera(width, height);
            }else{
                mNeedOpenCamera = false;
                getPreviewData();
            }

            mUvcCameraControl.setUVCDataCallback(new IUVCDataCallback() {
                @Override
                public void onPreviewResult(byte[] nv21Yuv, long timestamp) {
                    // Keeps the latest frame and converts it with the preview size read in
                    // getPreviewData.
                    mPreviewData = nv21Yuv;
                    Nv21ToARGB(mPreviewData, mPreviewW, mPreviewH);
                }
            });
        }

        sWidth = width;
        sHeight = height;

        Intent intent = new Intent(getContext(), LocalService.class);
        // mBound records the bind result; the projection itself starts asynchronously in
        // onServiceConnected.
        mBound = getContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        return 2;
    }

    private void getPreviewData(){
        LogX.i("getPreviewData");
        // Reading starts first, then the preview size is taken from the camera so the frame
        // callback converts with the camera's real dimensions.
        mUvcCameraControl.startGetCameraData();
        mPreviewW = mUvcCameraControl.getPreviewWidth();
        mPreviewH = mUvcCameraControl.getPreviewHeight();
    }

    @UnityMethod
    public boolean isProjecting() {
        LogX.i("isProjecting: " + mProjecting);
        return mProjecting;
    }

    @UnityMethod
    public boolean isWifiConnected() {
        LogX.i("isWifiConnected");
        // Unity may ask before any start has created sAppData.
        if (sAppData == null) {
            initAppData();
        }
        boolean ret = sAppData.isWiFiConnected();
        LogX.i("isWifiConnected: " + ret);
        return ret;
    }

    @UnityMethod
    public String getWifiIpPort() {
        LogX.i("getWifiIpPort");
        String ip_port = "";
        if (sAppData == null) {
            initAppData();
        }
        // If the lookup throws, the trace is printed and an empty string is returned.
        try {
            ip_port = sAppData.getServerIPPort();
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogX.i("ip_port: "+ip_port);
        return ip_port;
    }

    @UnityMethod
    public void stopScreenProjection() {
        LogX.i("stopScreenProjection");
        // Camera data stops and its callback is removed before the camera is closed and before the
        // projection stops.
        if (mNeedPreview) {
            mUvcCameraControl.stopGetCameraData();
            mUvcCameraControl.removeUVCDataCallback();
        }
        if(mNeedOpenCamera){
            mUvcCameraControl.deInitCamera();
        }
        // Skipped when the service never connected, but the bind is still released below because
        // mBound is set at request time.
        if (mProjecting) {
            mLocalService.stopProjection();
            mProjecting = false;
        }
        if (mBound) {
            getContext().unbindService(mServiceConnection);
            mBound = false;
        }
    }

    /**
     * Takes a frame of width by height pixels in NV21 layout, implemented in the
     * screenprojection_jni library.
     */
    public static native void Nv21ToARGB(byte[] nv21Data, int width, int height);
}
