/*
 * Exposes the USB glasses camera to Unity and drives RKGlassCamera through a chain of callbacks.
 * initCamera posts to sHandler, which registers the camera callback, checks permissions and then
 * initializes the camera. A connect event opens the camera, the open event starts preview at the
 * stored size, and the start-preview event sets exposure and disables autofocus. Camera events are
 * forwarded to the optional IUVCCameraCallback. Preview frames go to the optional IUVCDataCallback
 * and, while transfer is on, into a native buffer reached through the static native methods. The
 * flags mCameraInit and mRecording block repeated initialization and repeated recording starts.
 */
package com.qualerix.uxr.usbdevice;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.qualerix.axr.phone.glasscamera.RKExposureMode;
import com.qualerix.axr.phone.glasscamera.RKGlassCamera;
import com.qualerix.axr.phone.glasscamera.callback.OnGlassCameraConnectListener;
import com.qualerix.axr.phone.glasscamera.data.GlassPreviewSize;
import com.qualerix.unitycallbridge.annotation.UnityMethod;
import com.qualerix.unitycallbridge.annotation.UnityParam;
import com.qualerix.unitycallbridge.annotation.UnityService;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uvc.usb.common.AbstractUVCCameraHandler;
import com.qualerix.uvc.usb.encoder.RecordParams;
import com.qualerix.uxr.base.UXRBaseFragment;
import com.qualerix.uxrunityplugin.R;
import com.unity3d.player.UnityPlayer;

import java.util.List;

@UnityService(value = "UVCCameraControl")
public class UVCCameraControl extends UXRBaseFragment {
    private static final String TAG = "UVCCameraControl";

    /**
     * Created during class initialization, so it is bound to the looper of whichever thread first
     * initializes this class; the initCamera setup, the deInit call and the unsupported-camera
     * toast all run on that looper.
     */
    private static final Handler sHandler = new Handler();

    /**
     * Request code 16, matched in onRequestPermissionsResult so that results for other requests
     * from this fragment are ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x0010;
    /**
     * All three must be granted before the camera is initialized; if any one is missing,
     * checkPermissions requests the whole set.
     */
    private static final String[] mPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Receives camera lifecycle, capture and record events; every forward checks it for null
     * because it can be cleared at any time, and while it is null the events are only logged.
     */
    IUVCCameraCallback mUVCCameraCallback;
    private IUVCDataCallback mUVCDataCallback;

    /**
     * Size used for startPreview and for native buffer allocation; it stays 1280x720 until
     * initCamera stores the requested size or startGetCameraData reads the live size.
     */
    int mPreviewWidth = 1280;
    int mPreviewHeight = 720;

    /**
     * When true, preview frames are also copied into the native buffer; the startTransferData
     * methods set it and stopTransferData clears it.
     */
    private boolean mTransferData;
    /**
     * True from an accepted startRecord until stopRecord, closeCamera or deInitCamera clears it;
     * the record callbacks do not change it.
     */
    private boolean mRecording;
    /**
     * Set once initCamera gets past its already-open check, and cleared only by deInitCamera.
     */
    private boolean mCameraInit;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogX.i("onCreate");
        super.onCreate(savedInstanceState);
        LogX.setLevel(LogX.Level.INFO);
    }

    /**
     * Returns null when no USB camera is detected and posts a long toast saying the camera is
     * unsupported; otherwise returns this fragment instance.
     */
    @UnityMethod
    public UVCCameraControl getInstance(){
        LogX.i("getInstance");
        if (!hasUsbCamera()){
            sHandler.post(()->{
                Toast.makeText(UnityPlayer.currentActivity, R.string.not_support_camera, Toast.LENGTH_LONG).show();
            });
            return null;
        }

        return UVCCameraControl.this;
    }

    @UnityMethod
    public boolean hasUsbCamera(){
        LogX.i("hasUsbCamera");
        return hasUsbCameraInter();
    }

    /**
     * 设置UVC CAMERA 回调
     * @param cameraCallback 相机回调
     */
    public void setUVCCameraCallback(IUVCCameraCallback cameraCallback) {
        LogX.i("setUVCCameraCallback");
        this.mUVCCameraCallback = cameraCallback;
    }

    /**
     * 移除UVC CAMERA 回调
     */
    public void removeUVCCameraCallback() {
        LogX.i("removeUVCCameraCallback");
        this.mUVCCameraCallback = null;
    }

    /**
     * 必须在 setUVCCameraCallback 方法之后调用
     */
    @UnityMethod
    public void initCamera(@UnityParam("previewWidth") int previewWidth,
                           @UnityParam("previewHeight") int previewHeight) {
        LogX.i("initCamera previewWidth: " + previewWidth + ", previewHeight: " + previewHeight);
        // All of the setup below runs later on sHandler, so initCamera returns before the callback
        // is registered or any permission is checked.
        sHandler.post(()->{
            // A fresh callback is registered on every call, before the early returns below, so it
            // is set even when the camera is already open or already initialized.
            RKGlassCamera.getInstance().setCameraCallback(new RKGlassCamera.QualerixCameraCallback() {
                @Override
                public void onOpen() {
                    LogX.i("onOpen");
                    // onOpen is forwarded before the sizes are queried and before startPreview is
                    // requested.
                    if (mUVCCameraCallback != null) {
                        mUVCCameraCallback.onOpen();
                    }

                    // 查询当前支持的输出尺寸
                    int type;
                    // The size-query type is 3 when isQualerixAirProPlusInter() is true, otherwise 1.
                    // The returned sizes are only logged and are not matched against the requested
                    // size.
                    if (isQualerixAirProPlusInter()) {
                        type = 3;
                    } else {
                        type = 1;
                    }
                    List<GlassPreviewSize> previewSizes = RKGlassCamera.getInstance().getSupportedPreviewSizes(type);
                    LogX.i("previewSizes size: " + previewSizes.size());
                    for (GlassPreviewSize size : previewSizes) {
                        LogX.i("------------------------");
                        LogX.i("width: " + size.getWidth());
                        LogX.i("height: " + size.getHeight());
                    }

                    // Preview starts at the size stored by initCamera, e.g. 640x512 whenever
                    // isQualerixMaxProInter() is true, whatever size was requested.
                    RKGlassCamera.getInstance().startPreview(null, mPreviewWidth, mPreviewHeight);
                }

                @Override
                public void onClose() {
                    LogX.i("onClose");
                    if (mUVCCameraCallback != null) {
                        mUVCCameraCallback.onClose();
                    }
                }

                @Override
                public void onStartPreview() {
                    LogX.i("onStartPreview");
                    if (mUVCCameraCallback != null) {
                        mUVCCameraCallback.onStartPreview();
                    }

                    // 曝光
                    if (isQualerixMaxProInter()) {
                        // The MaxPro branch uses auto exposure mode with value 40, and the
                        // AirProPlus branch uses manual mode with value 100. Any other model keeps
                        // its exposure, and autofocus is turned off in every case.
                        RKGlassCamera.getInstance().setExposureMode(RKExposureMode.UVC_AUTO_EXPOSURE_MODE_AUTO);
                        RKGlassCamera.getInstance().setExposure(40);
                    } else if (isQualerixAirProPlusInter()) {
                        RKGlassCamera.getInstance().setExposureMode(RKExposureMode.UVC_AUTO_EXPOSURE_MODE_MANUAL);
                        RKGlassCamera.getInstance().setExposure(100);
                    }
                    // 关闭自动对焦
                    RKGlassCamera.getInstance().setAutoFocus(false);
                }

                @Override
                public void onStopPreview() {
                    LogX.i("onStopPreview");
                    if (mUVCCameraCallback != null) {
                        mUVCCameraCallback.onStopPreview();
                    }
                }

                @Override
                public void onError(Exception e) {
                    // Errors are only logged; nothing is forwarded, since IUVCCameraCallback has
                    // no error event.
                    LogX.e("onError: " + e.getMessage());
                }

                @Override
                public void onStartRecording() {
                    LogX.i("onStartRecording");
                    if (mUVCCameraCallback != null) {
                        mUVCCameraCallback.onStartRecording();
                    }
                }

                @Override
                public void onStopRecording() {
                    LogX.i("onStopRecording");
                    if (mUVCCameraCallback != null) {
                        mUVCCameraCallback.onStopRecording();
                    }
                }
            });

            // 判断相机是否已经打开
            if (isCameraOpen()) {
                // An already open camera is reported as onStartPreview and none of the setup below
                // runs, so the stored preview size and mCameraInit are left as they are.
                LogX.e("already open");
                if (mUVCCameraCallback != null) {
                    mUVCCameraCallback.onStartPreview();
                }
                return;
            }

            // 判断相机是否已初始化
            if (mCameraInit) {
                // A repeat call while initialization is pending or done ends here, before its new
                // size is stored.
                LogX.e("already init");
                return;
            }
            // Set before permissions are checked, so a call made while the permission dialog is
            // showing stops at the check above.
            mCameraInit = true;

            // The requested size only takes effect at the next onOpen, which reads these fields;
            // e.g. initCamera(1920, 1080) on a non-MaxPro model passes 1920x1080 to startPreview.
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            // isQualerixMaxProInter() forces 640x512 regardless of the arguments.
            if (isQualerixMaxProInter()){
                mPreviewWidth = 640;
                mPreviewHeight = 512;
            }

            // 初始化camera
            checkPermissions();
        });
    }

    /**
     * Reached only once all permissions are granted, either directly from checkPermissions or from
     * onRequestPermissionsResult. The camera is opened from the connect event rather than from
     * this call, and it is closed on disconnect.
     */
    private void initRKGlassCamera(){
        LogX.i("initRKGlassCamera");
        RKGlassCamera.getInstance().init(new OnGlassCameraConnectListener() {
            @Override
            public void onGlassCameraConnected(UsbDevice usbDevice) {
                LogX.i("onGlassCameraConnected");
                if (mUVCCameraCallback != null) {
                    mUVCCameraCallback.onCameraConnect();
                }

                RKGlassCamera.getInstance().openCamera();
            }

            @Override
            public void onGlassCameraDisconnected() {
                LogX.i("onGlassCameraDisconnected");
                if (mUVCCameraCallback != null) {
                    mUVCCameraCallback.onCameraDisconnect();
                }
                // closeCamera also clears mRecording, so a recording cut off by unplugging does
                // not block the next startRecord.
                closeCamera();
            }
        });
    }

    /**
     * Reports the camera's current preview width, which can differ from mPreviewWidth until
     * startGetCameraData copies it.
     */
    @UnityMethod
    public int getPreviewWidth(){
        LogX.i("getPreviewWidth");
        return RKGlassCamera.getInstance().getPreviewWidth();
    }

    @UnityMethod
    public int getPreviewHeight(){
        LogX.i("getPreviewHeight");
        return RKGlassCamera.getInstance().getPreviewHeight();
    }

    /**
     * 拍照
     * @param path 文件路径 如果为 null 或 "" 则使用默认值
     */
    @UnityMethod
    public void takePicture(@UnityParam("path") String path){
        LogX.i("takePicture path: " + path);
        // When the camera is not open, nothing happens and onCaptureResult is never called.
        if (RKGlassCamera.getInstance().isCameraOpened()) {
            if (TextUtils.isEmpty(path)) {
                // A null or empty path becomes <public DCIM directory>/Camera/<current time in
                // ms>.png; any other path is passed through unchanged.
                String saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
                saveDir += "/Camera/";
                path = saveDir + System.currentTimeMillis() + ".png";
            }
            // The saved path is reported through mCaptureResultListener, which forwards it to
            // onCaptureResult.
            RKGlassCamera.getInstance().takePicture(path, mCaptureResultListener);
        }
    }

    /**
     * 录制视频 相机必须为打开的状态
     * @param path 文件路径 如果为 null 或 "" 则使用默认值
     */
    @UnityMethod
    public void startRecord(@UnityParam("path")String path){
        LogX.i("startRecord path: " + path);
        // Ignored when the camera is closed or a recording is already running. mRecording is set
        // before the record call, so a second startRecord made in between is rejected.
        if (RKGlassCamera.getInstance().isCameraOpened() && !mRecording) {
            mRecording = true;
            if (TextUtils.isEmpty(path)) {
                String saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
                saveDir += "/Camera/";
                // The default is <public DCIM directory>/Camera/<current time in ms>; unlike
                // takePicture, no extension is appended here.
                path = saveDir + System.currentTimeMillis();
            }
            RecordParams recordParams = new RecordParams();
            recordParams.setRecordPath(path);
            recordParams.setVoiceClose(false);
            RKGlassCamera.getInstance().startRecord(recordParams, mRecordResultListener);
        }
    }

    @UnityMethod
    public void stopRecord(){
        LogX.i("stopRecord");
        // Only the first stopRecord after a startRecord reaches the camera; any extra calls are
        // ignored.
        if (mRecording) {
            mRecording = false;
            RKGlassCamera.getInstance().stopRecord();
        }
    }

    /**
     * 关闭相机
     */
    private void closeCamera(){
        LogX.i("closeCamera");
        // Cleared unconditionally, so the recording guard resets even when the camera was already
        // closed.
        mRecording = false;
        if (RKGlassCamera.getInstance().isCameraOpened()) {
            RKGlassCamera.getInstance().closeCamera();
        }
    }

    /**
     * 反初始化camera
     */
    @UnityMethod
    public void deInitCamera(){
        LogX.i("deInitCamera");
        // Acts once per initialization. The flag is cleared at once, but deInit itself runs later
        // on sHandler. An initCamera made right after is queued behind that deInit and can
        // initialize again.
        if (mCameraInit) {
            sHandler.post(() -> {
                mRecording = false;
                RKGlassCamera.getInstance().deInit();
            });
            mCameraInit = false;
        }
    }

    @Override
    public void onDestroy() {
        LogX.i("onDestroy");
        super.onDestroy();
        // Runs after the fragment is torn down; deInitCamera does nothing if initialization never
        // started.
        deInitCamera();
    }

    @UnityMethod
    public boolean isCameraOpen() {
        return RKGlassCamera.getInstance().isCameraOpened();
    }

    @UnityMethod
    public boolean isPreviewing() {
        return RKGlassCamera.getInstance().checkPreviewState();
    }

    @UnityMethod
    public void startGetCameraData() {
        LogX.i("startGetCameraData");
        // While preview is running, the stored size is refreshed from the camera, so a later
        // startTransferDataWithType allocates a buffer that matches the real frames; otherwise the
        // stored size is kept.
        if (isPreviewing()) {
            mPreviewWidth = getPreviewWidth();
            mPreviewHeight = getPreviewHeight();
        }
        // Frames reach mPreviewResultListener until stopGetCameraData removes it.
        RKGlassCamera.getInstance().addOnPreviewFrameListener(mPreviewResultListener);
    }

    @UnityMethod
    public void stopGetCameraData() {
        LogX.i("stopGetCameraData");
        RKGlassCamera.getInstance().removeOnPreviewFrameListener(mPreviewResultListener);
    }

    /**
     * 设置UVC DATA 回调
     * @param cameraCallback 数据回调
     */
    public void setUVCDataCallback(IUVCDataCallback cameraCallback) {
        LogX.i("setUVCDataCallback");
        this.mUVCDataCallback = cameraCallback;
    }

    /**
     * 移除UVC DATA 回调
     */
    public void removeUVCDataCallback() {
        LogX.i("removeUVCDataCallback");
        this.mUVCDataCallback = null;
    }

    @UnityMethod
    @Deprecated
    public void startTransferData() {
        LogX.i("startTransferData");
        // Same as startTransferDataWithType(1).
        mallocBuffer(mPreviewWidth, mPreviewHeight, 1);
        mTransferData = true;
    }

    /**
     *
     * @param dataType 数据类型
     */
    @UnityMethod
    public void startTransferDataWithType(@UnityParam("dataType")int dataType) {
        LogX.i("startTransferData dataType: " + dataType);
        // Allocates using the stored size, so startGetCameraData should be called while previewing
        // first; with the defaults, for example, the buffer is sized for 1280x720. The flag is set
        // only after allocation, so no frame is written before the buffer exists.
        mallocBuffer(mPreviewWidth, mPreviewHeight, dataType);
        mTransferData = true;
    }

    @UnityMethod
    public void stopTransferData() {
        LogX.i("stopTransferData");
        // The flag is cleared before freeing, so the frame listener stops writing into the buffer
        // that is being released.
        mTransferData = false;
        freeBuffer();
    }

    /**
     * Runs for each preview frame while registered. The data callback gets every frame, but the
     * native buffer works as a single slot and only takes a frame when it is empty, so frames that
     * arrive before the reader takes the previous one are not written.
     */
    private AbstractUVCCameraHandler.OnPreViewResultListener mPreviewResultListener =
            (data, timestamp) -> {
                if (mUVCDataCallback != null) {
                    mUVCDataCallback.onPreviewResult(data, timestamp);
                }

                if (mTransferData && !haveDataInBuffer()) {
                    // 数据压入native buffer
                    writeDataToBuffer(data, timestamp);
                }
            };

    /**
     * Receives the saved picture path from takePicture and forwards it unchanged.
     */
    private AbstractUVCCameraHandler.OnCaptureListener mCaptureResultListener = (path)->{
        LogX.i("onCaptureResult picturePath: " + path);
        if (mUVCCameraCallback != null) {
            mUVCCameraCallback.onCaptureResult(path);
        }
    };

    AbstractUVCCameraHandler.OnEncodeResultListener mRecordResultListener = new AbstractUVCCameraHandler.OnEncodeResultListener() {
        @Override
        public void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type) {

        }

        @Override
        public void onRecordResult(String videoPath) {
            LogX.i("onRecordResult videoPath: " + videoPath);
            if (mUVCCameraCallback != null) {
                mUVCCameraCallback.onRecordResult(videoPath);
            }
        }
    };

    /**
     * Stops at the first permission that is not granted. If any is missing, the whole set is
     * requested and the flow continues in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        LogX.i("checkPermissions");
        boolean allGranted = true;
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }

        LogX.i("allGranted: " + allGranted);
        if (allGranted) {
            initRKGlassCamera();
        } else {
            requestPermissions(mPermissions, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogX.i("onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array leaves allGranted true, so initialization proceeds as if
        // everything had been granted.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            LogX.i("allGranted: " + allGranted);

            if (allGranted) {
                initRKGlassCamera();
            } else {
                // On denial the callback is told and a long toast is shown. mCameraInit stays set,
                // so initCamera will not ask again until deInitCamera runs.
                if (mUVCCameraCallback != null) {
                    mUVCCameraCallback.onCameraPermissionDenied();
                }
                Toast.makeText(UnityPlayer.currentActivity, R.string.no_camera_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 使用 buffer 的方式
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 分配native内存
     * @param width 图像宽
     * @param height 图像高
     * @param type 数据类型
     */
    public static native void mallocBuffer(int width, int height, int type);

    /**
     * 释放native内存
     */
    public static native int freeBuffer();

    /**
     * 返回本地是否有数据
     * @return true 有数据可读,false 没有数据可读
     */
    public static native boolean haveDataInBuffer();

    /**
     * 写入数据
     * @param yuv420sp 图像数据
     * @param timeStamp 时间戳
     * @return 写入结果
     */
    public static native int writeDataToBuffer(byte[] yuv420sp, long timeStamp);

    /**
     * 读取数据
     */
    public static native byte[] readDataFromBuffer();

    /**
     * 声明需要回收buffer
     */
    public static native int recycleBuffer();

    static {
        // Loads the native library when the class is initialized, before any of the native buffer
        // methods can be called; if loading fails, the class cannot be used.
        System.loadLibrary("datatransfer_jni");
    }

}
