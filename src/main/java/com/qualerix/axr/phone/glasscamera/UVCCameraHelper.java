/*
 * Wraps one UVC camera handler for the glass device's USB camera. It builds the handler on a
 * camera view, opens it through a USB control block, and passes preview, capture, recording and
 * parameter calls on to it. initUSBMonitor must run first: it stores the view weakly, creates the
 * USB monitor, registers for glass connection events and builds the handler. The control block
 * comes from the glass camera connect event, or from createUVCCamera when camera permission is
 * already held. Preview listeners and camera callbacks are kept in lists, so a handler rebuilt by
 * createUVCCamera or updateResolution gets them back. With no handler, most methods do nothing or
 * return 0, -1, false or null.
 */
package com.qualerix.axr.phone.glasscamera;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.qualerix.axr.phone.glassdevice.RKUSBConnectManager;
import com.qualerix.axr.phone.glassdevice.callback.OnGlassConnectListener;
import com.qualerix.logger.Logger;
import com.qualerix.utils.ContextUtil;
import com.qualerix.utils.ThreadPoolHelper;
import com.qualerix.uvc.usb.Size;
import com.qualerix.uvc.usb.USBMonitor;
import com.qualerix.uvc.usb.common.AbstractUVCCameraHandler;
import com.qualerix.uvc.usb.common.UVCCameraHandler;
import com.qualerix.uvc.usb.encoder.RecordParams;
import com.qualerix.uvc.usb.widget.CameraViewInterface;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

class UVCCameraHelper {
    private static final String TAG = "UVCCameraHelper";

    /**
     * Evaluated once, when the class loads, from the external storage directory plus a trailing
     * separator.
     */
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    public static final String SUFFIX_JPEG = ".jpg";
    public static final String SUFFIX_MP4 = ".mp4";

    /**
     * One of these values is held in mFrameFormat and passed to each
     * UVCCameraHandler.createHandler call; MJPEG is the default.
     */
    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    /**
     * The one shared instance, created by getInstance; nothing in this class sets it back to null.
     */
    @SuppressLint("StaticFieldLeak")
    private static UVCCameraHelper mCameraHelper;
    /**
     * Held weakly, so createUVCCamera throws NullPointerException if it was never set or the view
     * has been collected.
     */
    private WeakReference<CameraViewInterface> mCamView;
    private static final Object syncObject = new Object();

    private UVCCameraHandler mCameraHandler;
    private USBMonitor mUSBMonitor;

    //默认预览宽高
    public static int DEFAULT_PREVIEWWIDTH = 1280;
    public static int DEFAULT_PREVIEWHEIGHT = 720;
    /**
     * These start from the static defaults and are changed by updateResolution, startPreview and
     * setDefaultPreviewSize; createUVCCamera and updateResolution size the handler and the view's
     * aspect ratio from them.
     */
    private int previewWidth = DEFAULT_PREVIEWWIDTH;
    private int previewHeight = DEFAULT_PREVIEWHEIGHT;
    private int mFrameFormat = FRAME_FORMAT_MJPEG;

    /**
     * Copy-on-write, so the replay loops in createUVCCamera and updateResolution can iterate while
     * listeners are added or removed.
     */
    public static CopyOnWriteArrayList<AbstractUVCCameraHandler.OnPreViewResultListener> onPreViewResultListeners;
    /**
     * Runs on the "uvc_preview" thread started in the constructor; updateResolution posts its
     * delayed reopen here.
     */
    private static Handler previewHandler;

    public final static int MODE_BRIGHTNESS = 0x80000001;
    public final static int MODE_CONTRAST = 0x80000002;

    /**
     * Runs once, from getInstance, and sets up the static listener list and the looper behind
     * previewHandler.
     */
    private UVCCameraHelper() {
        onPreViewResultListeners = new CopyOnWriteArrayList<>();
        HandlerThread thread = new HandlerThread("uvc_preview");
        thread.start();
        previewHandler = new Handler(thread.getLooper());
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static UVCCameraHelper getInstance() {
        if (mCameraHelper == null) {
            mCameraHelper = new UVCCameraHelper();
        }
        return mCameraHelper;
    }

    public void closeCamera() {
        if (mCameraHandler != null) {
            mCameraHandler.close();
        }
    }

    public void openCamera() {
        // Without a control block (no camera connected, no permission seen), there is nothing to
        // open.
        if (mCtrlBlock == null) {
            return;
        }
        openCamera(mCtrlBlock);
    }

    public void initUSBMonitor(CameraViewInterface cameraView) {
        Logger.d("UVCCameraHelper#initUSBMonitor  is called");
        mCamView = new WeakReference<>(cameraView);
        mUSBMonitor = new USBMonitor(ContextUtil.getApplicationContext());
        // Registered so that the camera connect and disconnect events below set and clear
        // mCtrlBlock.
        RKUSBConnectManager.getInstance().addGlassConnectCallback(onGlassConnectListener);
        createUVCCamera();
    }

    public void createUVCCamera() {
        if (mCamView == null || mCamView.get() == null) {
            throw new NullPointerException("CameraViewInterface cannot be null!");
        }
        // The old handler is released first, so only one handler is live at a time.
        if (mCameraHandler != null) {
            mCameraHandler.release();
            mCameraHandler = null;
        }
        // With the 1280x720 defaults the ratio is 1280 / 720f, about 1.78; the float cast keeps
        // the fraction.
        mCamView.get().setAspectRatio(previewWidth / (float) previewHeight);
        mCameraHandler = UVCCameraHandler.createHandler(mCamView.get(), 2, previewWidth, previewHeight, mFrameFormat);
        // Replays the preview listeners kept in the queue (see addOnPreviewFrameListener), so a
        // rebuilt handler keeps them.
        if (onPreViewResultListeners.size() > 0) {
            for (AbstractUVCCameraHandler.OnPreViewResultListener listener : onPreViewResultListeners) {
                mCameraHandler.setOnPreViewResultListener(listener);
            }
        }
        // When permission is already held, the control block is built from the RK camera device at
        // once, without waiting for a connect event. The listener is told 100 ms later on the
        // thread pool. The camera is not opened here; openCamera does that.
        if (RKUSBConnectManager.getInstance().hasUSBCameraPermission()) {
            mCtrlBlock = new USBMonitor.UsbControlBlock(mUSBMonitor, RKUSBConnectManager.getInstance().getRKCameraDevice());
            if (onCameraHelperConnectListener != null) {
                ThreadPoolHelper.getInstance().startScheduleTask(new Runnable() {
                    @Override
                    public void run() {
                        onCameraHelperConnectListener.onCameraConnect(RKUSBConnectManager.getInstance().getRKCameraDevice());
                    }
                }, 100L);
            }
        }
    }

    /**
     * 更换分辨率
     */
    public void updateResolution(int width, int height) {
        // A call with the current size returns without rebuilding anything.
        if (previewWidth == width && previewHeight == height) {
            return;
        }
        if (mCamView.get() == null) {
            return;
        }
        previewWidth = width;
        previewHeight = height;
        if (mCameraHandler != null) {
            mCameraHandler.release();
            mCameraHandler = null;
        }
        mCamView.get().setAspectRatio(previewWidth / (float) previewHeight);
        mCameraHandler = UVCCameraHandler.createHandler(mCamView.get(), 2, previewWidth, previewHeight, mFrameFormat);
        // The released handler took the preview listeners and camera callbacks with it.
        for (AbstractUVCCameraHandler.OnPreViewResultListener listener : onPreViewResultListeners) {
            mCameraHandler.setOnPreViewResultListener(listener);
        }
        for (AbstractUVCCameraHandler.CameraCallback callback : mCameraCallbacks) {
            mCameraHandler.addCallback(callback);
        }
        // The lambda reads mCtrlBlock when it runs, 2000 ms later on the preview thread, not when
        // it is posted.
        previewHandler.postDelayed(() -> openCamera(mCtrlBlock), 2000L);
    }

    /**
     * 检查某功能是否支持
     */
    public boolean checkSupportFlag(final int flag) {
        // Reports false when no handler exists.
        return mCameraHandler != null && mCameraHandler.checkSupportFlag(flag);
    }

    /**
     * 获取视频参数
     */
    public int getModelValue(final int flag) {
        // Without a handler this returns 0, which callers can't tell apart from a real value of 0.
        return mCameraHandler != null ? mCameraHandler.getValue(flag) : 0;
    }

    /**
     * 设置视频参数
     */
    public int setModelValue(final int flag, final int value) {
        return mCameraHandler != null ? mCameraHandler.setValue(flag, value) : 0;
    }

    /**
     * 重置视频参数
     */
    public int resetModelValue(final int flag) {
        return mCameraHandler != null ? mCameraHandler.resetValue(flag) : 0;
    }

    /**
     * 设置自动对焦
     */
    public int setAutoFocus(boolean isAuto) {
        // Uses the same flag as getAutoFocus; true is sent as 1 and false as 0.
        int flag = 131072;
        int value = isAuto ? 1 : 0;
        return mCameraHandler != null ? mCameraHandler.setValue(flag, value) : 0;
    }

    /**
     * 获取自动对焦功能是否开启
     */
    public int getAutoFocus() {
        int flag = 131072;
        return mCameraHandler != null ? mCameraHandler.getValue(flag) : 0;
    }

    /**
     * 设置缩放值
     */
    public int setZoom(int zoomValue) {
        // The zoom value goes to the handler unchanged, under the same flag getZoom reads.
        int flag = 1024;
        return mCameraHandler != null ? mCameraHandler.setValue(flag, zoomValue) : 0;
    }

    /**
     * 获取缩放值
     */
    public int getZoom() {
        int flag = 1024;
        return mCameraHandler != null ? mCameraHandler.getValue(flag) : 0;
    }

    /**
     * 设置曝光模式
     */
    public synchronized int setExposureMode(int value) {
        // Unlike the setters above, the exposure methods are synchronized on the helper and return
        // -1, not 0, when no handler exists.
        return mCameraHandler != null ? mCameraHandler.setValue(2, value) : -1;
    }

    /**
     * 获取曝光模式值
     */
    public synchronized int getExposureMode() {
        return mCameraHandler != null ? mCameraHandler.getValue(2) : -1;
    }

    /**
     * 设置曝光
     */
    public synchronized int setExposure(int value) {
        return mCameraHandler != null ? mCameraHandler.setValue(8, value) : -1;
    }

    /**
     * 获取曝光值
     */
    public synchronized int getExposure() {
        return mCameraHandler != null ? mCameraHandler.getValue(8) : -1;
    }

    /**
     * 获取曝光最小值
     */
    public synchronized int getExposureMin() {
        // The minimum, maximum and default are each read with their own flag number; like the rest
        // of this group, they give -1 without a handler.
        return mCameraHandler != null ? mCameraHandler.getValue(17) : -1;
    }

    /**
     * 获取曝光最大值
     */
    public synchronized int getExposureMax() {
        return mCameraHandler != null ? mCameraHandler.getValue(18) : -1;
    }

    /**
     * 获取曝光默认值
     */
    public synchronized int getExposureDef() {
        return mCameraHandler != null ? mCameraHandler.getValue(19) : -1;
    }

    /**
     * 拍照，保存到指定路径
     */
    public void capturePicture(String savePath, AbstractUVCCameraHandler.OnCaptureListener listener) {
        // If no handler exists or the camera is not opened, nothing is captured and the listener
        // is not called.
        if (mCameraHandler != null && mCameraHandler.isOpened()) {
            File file = new File(savePath);
            // A path with no parent, such as "photo.jpg", makes requireNonNull throw
            // NullPointerException; the result of mkdirs is not checked.
            if (!Objects.requireNonNull(file.getParentFile()).exists()) {
                file.getParentFile().mkdirs();
            }
            mCameraHandler.captureStill(savePath, listener);
        }
    }

    /**
     * 开始录像
     */
    public void startPusher(AbstractUVCCameraHandler.OnEncodeResultListener listener) {
        if (mCameraHandler != null) {
            // A call made while already recording is ignored, so the new listener is not used.
            if (!isPushing()) {
                // Null params here, unlike the overload below, which passes the caller's
                // RecordParams.
                mCameraHandler.startRecording(null, listener);
            }
        }
    }

    /**
     * 开始录像（音频外接）
     */
    public void startPusher(RecordParams params, AbstractUVCCameraHandler.OnEncodeResultListener listener) {
        if (mCameraHandler != null) {
            if (!isPushing()) {
                mCameraHandler.startRecording(params, listener);
            }
        }
    }

    /**
     * 停止录像
     */
    public void stopPusher() {
        if (mCameraHandler != null) {
            // Does nothing unless a recording is running.
            if (isPushing()) {
                mCameraHandler.stopRecording();
            }
        }
    }

    /**
     * 获取录像状态
     */
    public boolean isPushing() {
        if (mCameraHandler != null) {
            return mCameraHandler.isRecording();
        }
        return false;
    }

    /**
     * 获取相机打开状态
     */
    public boolean isCameraOpened() {
        if (mCameraHandler != null) {
            return mCameraHandler.isOpened();
        }
        return false;
    }

    /**
     * Clears the shared preview listener list. mCameraCallbacks, the USB monitor, the control
     * block and the glass callback are left as they are.
     */
    public void release() {
        if (mCameraHandler != null) {
            mCameraHandler.release();
            mCameraHandler = null;
        }
        if (onPreViewResultListeners != null) {
            onPreViewResultListeners.clear();
        }
    }

    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    /**
     * With a live handler the listener goes straight to it. It is queued as well, so a later
     * handler gets it again.
     */
    public void addOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener onPreviewFrameListener) {
        if (mCameraHandler != null) {
            mCameraHandler.setOnPreViewResultListener(onPreviewFrameListener);
        }
        // The contains check keeps the list free of duplicates, so createUVCCamera and
        // updateResolution replay each listener once.
        if (!onPreViewResultListeners.contains(onPreviewFrameListener)) {
            onPreViewResultListeners.add(onPreviewFrameListener);
        }
    }

    public void removeOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener onPreviewFrameListener) {
        if (mCameraHandler != null) {
            mCameraHandler.removeOnPreviewResultListener(onPreviewFrameListener);
        }
        // Removed from the list even without a handler, so a later rebuild does not add it back.
        if (onPreViewResultListeners != null) {
            onPreViewResultListeners.remove(onPreviewFrameListener);
        }
    }

    //通过已连接设备的UsbControlBlock打开usb摄像头
    private void openCamera(USBMonitor.UsbControlBlock ctrlBlock) {
        // Does nothing without a handler; the block is passed through as given.
        if (mCameraHandler != null) {
            mCameraHandler.open(ctrlBlock);
        }
    }

    /**
     * 开始预览
     */
    public void startPreview(Object surface, int width, int height, int format) {
        if (mCameraHandler != null) {
            // The size is stored only when a handler exists, and before the surface type is
            // checked.
            this.previewWidth = width;
            this.previewHeight = height;
            if (surface != null) {
                // A CameraViewInterface is unwrapped to its surface. Any other object, null
                // included, is passed through as it is.
                if (surface instanceof CameraViewInterface) {
                    mCameraHandler.startPreview(((CameraViewInterface) surface).getSurface(), width, height, format);
                    return;
                }
            }
            mCameraHandler.startPreview(surface, width, height, format);
        }
    }

    /**
     * 停止预览
     */
    public void stopPreview() {
        if (mCameraHandler != null) {
            mCameraHandler.stopPreview();
        }
    }

    public boolean checkPreviewState() {
        if (mCameraHandler != null) {
            return mCameraHandler.isPreviewing();
        }
        return false;
    }

    public void startCameraFoucs() {
        if (mCameraHandler != null) {
            mCameraHandler.startCameraFoucs();
        }
    }

    //usb连接才能获取到
    public List<Size> getSupportedPreviewSizes(int formatFrame) {
        // Returns null without a handler, so callers must check for null.
        if (mCameraHandler == null) return null;
        return mCameraHandler.getSupportedPreviewSizes(formatFrame);
    }

    /**
     * 默认预览的大小，只有在开启usb监听前调用才有效
     */
    public void setDefaultPreviewSize(int width, int height) {
        if (mUSBMonitor != null) {
            // Only logs when called after initUSBMonitor; the size is still stored. For example,
            // setDefaultPreviewSize(640, 480) after init, then updateResolution(640, 480), returns
            // early without a rebuild.
            Logger.d("UVCCameraHelper#setDefaultPreviewSize should be call before initMonitor");
        }
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * 默认帧格式（yuv或mjpeg），只有在开启usb监听前调用才有效
     */
    public void setDefaultFrameFormat(int format) {
        if (mUSBMonitor != null) {
            Logger.d("UVCCameraHelper#setDefaultFrameFormat should be call before initMonitor");
        }
        // Read only when a handler is built, in createUVCCamera or updateResolution.
        mFrameFormat = format;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Set by the camera connect event or by createUVCCamera, cleared on camera disconnect;
     * openCamera and isConnected read it.
     */
    private USBMonitor.UsbControlBlock mCtrlBlock;
    /**
     * The camera callbacks given to the live handler, for a handler rebuilt by updateResolution.
     */
    private final CopyOnWriteArrayList<AbstractUVCCameraHandler.CameraCallback> mCameraCallbacks = new CopyOnWriteArrayList<>();

    /**
     * A single listener; each call to the setter replaces it.
     */
    private OnCameraHelperConnectListener onCameraHelperConnectListener = null;

    interface OnCameraHelperConnectListener {
        void onCameraConnect(UsbDevice device);

        void onCameraDisconnect();
    }


    public void setOnCameraHelperConnectListener(OnCameraHelperConnectListener onCameraHelperConnectListener) {
        this.onCameraHelperConnectListener = onCameraHelperConnectListener;
    }

    /**
     * Events for the glass itself are ignored; only its camera's connect and disconnect change
     * state here.
     */
    private OnGlassConnectListener onGlassConnectListener = new OnGlassConnectListener() {
        @Override
        public void onGlassConnected(UsbDevice rkUsbDevice) {

        }

        @Override
        public void onGlassDisconnected() {

        }

        @Override
        public void onGlassCameraConnected(UsbDevice device) {
            if (device == null) return;

            // A new control block is built for each connect. The camera is not opened here;
            // openCamera must be called after this.
            mCtrlBlock = new USBMonitor.UsbControlBlock(mUSBMonitor, device);
            if (onCameraHelperConnectListener != null) {
                onCameraHelperConnectListener.onCameraConnect(device);
            }
        }

        @Override
        public void onGlassCameraDisConnected() {
            // Once this is cleared, openCamera() returns early and isConnected reports false.
            mCtrlBlock = null;
            if (onCameraHelperConnectListener != null) {
                onCameraHelperConnectListener.onCameraDisconnect();
            }
        }
    };
     /**
      * True while a control block is held: from a connect, or from permission in createUVCCamera,
      * until the camera disconnects.
      */
     public boolean isConnected() {
       return mCtrlBlock != null;
    }

    //命令回调
    public void addCameraCallback(final AbstractUVCCameraHandler.CameraCallback listener) {
        // A callback added while no handler exists is neither registered nor recorded. addIfAbsent
        // keeps the list unique for the replay in updateResolution.
        if (mCameraHandler != null) {
            mCameraHandler.addCallback(listener);
            mCameraCallbacks.addIfAbsent(listener);
        }

    }

    public void removeCameraCallback(final AbstractUVCCameraHandler.CameraCallback listener) {
        if (mCameraHandler != null) {
            mCameraHandler.removeCallback(listener);
        }
        // Removed from the list whether or not a handler exists.
        mCameraCallbacks.remove(listener);

    }

}
