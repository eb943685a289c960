/*
 * Records to an MP4 file for Unity callers. startScreenRecord opens the muxer and its encoder,
 * then starts a background thread that polls native video buffers and passes each one to the
 * muxer. stopScreenRecord clears mLoop, interrupts and joins that thread, then stops and releases
 * the muxer. When needPreview is set, start also attaches a camera data callback and opens the
 * camera only if it is not already open, and stop undoes exactly those camera steps. Flags and the
 * muxer reference are kept in fields, so stop acts on the state left by the last start.
 */
package com.qualerix.uxr.screenrecord;

import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.qualerix.unitycallbridge.annotation.UnityMethod;
import com.qualerix.unitycallbridge.annotation.UnityParam;
import com.qualerix.unitycallbridge.annotation.UnityService;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.UXRBaseFragment;
import com.qualerix.uxr.usbdevice.IUVCCameraCallback;
import com.qualerix.uxr.usbdevice.IUVCDataCallback;
import com.qualerix.uxr.usbdevice.UVCCameraControl;

/**
 * @Description 屏幕录制
 */
@UnityService("ScreenRecord")
public class ScreenRecord extends UXRBaseFragment {

    static {
        // Loaded when the class initializes, so the library is in place before any of the native
        // buffer methods below can run.
        System.loadLibrary("screenrecord_jni");
    }

    private static final String TAG = "ScreenRecord";
    private static final Handler sHandler = new Handler();

    private UVCCameraControl mUvcCameraControl;

    private AVMediaMuxer mVideoMuxer;

    /**
     * mNeedOpenCamera is true only when this class initialized the camera itself, so
     * stopScreenRecord deinitializes only a camera it opened.
     */
    private boolean mNeedPreview, mNeedOpenCamera;
    /**
     * Volatile because the data thread reads it while the thread calling the Unity methods sets
     * and clears it.
     */
    private volatile boolean mLoop;
    private Thread mDataThread;
    /**
     * Frame conversion uses these defaults until a preview width and height have been read from
     * the camera control.
     */
    private int mPreviewW = 640, mPreviewH = 360;

    private byte[] mPreviewData;


    /**
     * 是否Rokid Air
     *
     * @return true or false
     */
    @UnityMethod
    public boolean isQualerixProduct() {
        LogX.i("isQualerixProduct");
        return isQualerixProductInter();
    }


    /**
     * 开始录制
     *
     * @param needPreview 是否需要回调
     */
    @UnityMethod
    public int startScreenRecord(@UnityParam("width") int width,
                                 @UnityParam("height") int height,
                                 @UnityParam("path") String path,
                                 @UnityParam("needPreview") boolean needPreview) {
        // Returns 0 on a device that is not Qualerix, 1 if a recording is already running, and 2 once
        // encoding has started.
        LogX.d("startScreenRecord needPreview: " + needPreview);
        if (!isQualerixProduct()) {
            LogX.e("The current device is not Qualerix Air");
            return 0;
        }
        if (mLoop) {
            LogX.e("Data-Thread already running");
            return 1;
        }
        mNeedPreview = needPreview;
        if (mNeedPreview) {

            mUvcCameraControl = new UVCCameraControl();
            // A camera that is already open is reused as is; otherwise this call initializes it
            // and reads the preview size once preview starts.
            if (!mUvcCameraControl.isCameraOpen()) {
                mNeedOpenCamera = true;
                mUvcCameraControl.setUVCCameraCallback(new IUVCCameraCallback() {
                    @Override
                    public void onStartPreview() {
                        LogX.d("onStartPreview");
                        mUvcCameraControl.startGetCameraData();
                        mPreviewW = mUvcCameraControl.getPreviewWidth();
                        mPreviewH = mUvcCameraControl.getPreviewHeight();
                    }

                    @Override
                    public void onStopPreview() {
                    }

                    @Override
                    public void onStartRecording() {

                    }

                    @Override
                    public void onStopRecording() {
                    }

                    @Override
                    public void onCaptureResult(String path) {

                    }

                    @Override
                    public void onRecordResult(String path) {

                    }

                    @Override
                    public void onOpen() {

                    }

                    @Override
                    public void onClose() {

                    }

                    @Override
                    public void onCameraConnect() {

                    }

                    @Override
                    public void onCameraDisconnect() {

                    }

                    @Override
                    public void onCameraPermissionDenied() {

                    }
                });
                mUvcCameraControl.initCamera(width, height);
            } else {
                mNeedOpenCamera = false;
                mUvcCameraControl.startGetCameraData();
                mPreviewW = mUvcCameraControl.getPreviewWidth();
                mPreviewH = mUvcCameraControl.getPreviewHeight();

            }
            mUvcCameraControl.setUVCDataCallback(new IUVCDataCallback() {
                @Override
                public void onPreviewResult(byte[] nv21Yuv, long timeStamp) {
                    mPreviewData = nv21Yuv;
                    // Each frame is converted with the current mPreviewW and mPreviewH, which stay
                    // 640 and 360 until a real preview size has been read.
                    AVEncoder.Nv21ToARGB(mPreviewData, mPreviewW, mPreviewH);
                }
            });
        }

        // An empty or null path falls back to the Pictures folder of external storage, with a file
        // name taken from System.currentTimeMillis() at the moment of the call.
        String filePath = TextUtils.isEmpty(path) ?
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/" + System.currentTimeMillis() + ".mp4"
                : path;

        // The muxer is initialized, given the requested size and a fixed third argument of 30, and
        // started before the thread exists, so the first put already has an encoder to write to.
        mVideoMuxer = AVMediaMuxer.getInstance();
        mVideoMuxer.initMediaMuxer(filePath);
        mVideoMuxer.initVideoEncoder(width, height, 30);
        mVideoMuxer.startEncoder();

        mDataThread = new Thread("Data-Thread") {
            @Override
            public void run() {
                try {
                    // Polls every 10 ms; an interrupt during the sleep throws, lands in the catch
                    // below and ends the thread.
                    while (mLoop && !Thread.interrupted()) {
                        if (haveVideoBuffer()) {
                            byte[] buffer = consumeVideoBuffer();
                            mVideoMuxer.put(buffer, null);
                            // The native side is told to recycle only after the muxer has been
                            // handed the buffer.
                            recycleVideoBuffer();
                        }
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Set before start; if the thread started first it could read false and exit at once.
        mLoop = true;
        mDataThread.start();
        return 2;
    }


    /**
     * 停止录制
     */
    @UnityMethod
    public void stopScreenRecord() {
        LogX.d("stopScreenRecord");
        // The camera steps mirror start: data stops and the callback is removed before a camera
        // this class opened is deinitialized.
        if (mNeedPreview) {
            mUvcCameraControl.stopGetCameraData();
            mUvcCameraControl.removeUVCDataCallback();

        }
        if (mNeedOpenCamera) {
            mUvcCameraControl.deInitCamera();
        }
        // Guarded by mLoop, so a stop without a running recording leaves the muxer untouched.
        if (mLoop) {
            mLoop = false;
            if (mDataThread != null) {
                mDataThread.interrupt();
                // Waiting for the thread keeps its last put away from the stopped or released
                // muxer.
                try {
                    mDataThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The encoder is stopped before the muxer is released.
            mVideoMuxer.stopEncoder();
            mVideoMuxer.release();
        }
    }
    /********** JNI Method **********/

    public static native boolean haveVideoBuffer();

    /**
     * The data thread calls haveVideoBuffer, then consumeVideoBuffer, then recycleVideoBuffer
     * after each put.
     */
    public static native int recycleVideoBuffer();

    public static native byte[] consumeVideoBuffer();

    public static native boolean haveAudioBuffer();

    public static native byte[] consumeAudioBuffer();

    public static native int recycleAudioBuffer();

    /********** JNI Method **********/
}
