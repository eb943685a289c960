/*
 * Gives the app one shared facade over the glasses' USB UVC camera, wrapping the UVCCameraHelper
 * singleton behind boolean or -1 results instead of exceptions. init stores the frame format and
 * preview mode, marks camera mode as in use in the SDK config, starts or re-checks the USB
 * connection manager, binds the view, and registers connect and camera-event relays on the helper;
 * deInit reverses this. Callers open the camera before using it: most operations first run an
 * open-state check that logs a warning with the call stack and returns false, -1 or an empty list.
 * Helper events flow through inner relay objects to the listener and QualerixCameraCallback the
 * caller supplied.
 */
package com.qualerix.axr.phone.glasscamera;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import com.qualerix.axr.phone.glasscamera.callback.OnGlassCameraConnectListener;
import com.qualerix.axr.phone.glasscamera.data.GlassPreviewSize;
import com.qualerix.axr.phone.glassdevice.RKGlassSDKConfig;
import com.qualerix.axr.phone.glassdevice.RKUSBConnectManager;
import com.qualerix.axr.phone.glassdevice.callback.OnUSBCameraPermissionListener;
import com.qualerix.axr.phone.glassdevice.util.StackUtil;
import com.qualerix.logger.Logger;
import com.qualerix.logger.RKLogger;
import com.qualerix.utils.CollectionUtils;
import com.qualerix.utils.ContextUtil;
import com.qualerix.utils.RKSingleton;
import com.qualerix.uvc.usb.Size;
import com.qualerix.uvc.usb.common.AbstractUVCCameraHandler;
import com.qualerix.uvc.usb.encoder.RecordParams;
import com.qualerix.uvc.usb.widget.CameraViewInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RKGlassCamera implements IRKGlassCamera {
    /**
     * Set by init only when the argument is non-null and cleared by deInit, so a second init given
     * null keeps the earlier listener.
     */
    private OnGlassCameraConnectListener cameraOnGlassCameraConnectListener;
    /**
     * Read afresh by mCameraCallback on every event, so a new value from setCameraCallback applies
     * to the next event without registering anything again with the helper.
     */
    private QualerixCameraCallback mQualerixCameraCallback;
    private boolean isPreview;
    /**
     * Only a weak reference to the view given to init is kept here, so a caller's view is not
     * held past its own life.
     */
    private WeakReference<CameraViewInterface> mUVCCameraView;
    /**
     * The view that init(listener) builds itself. Nothing else holds it, and the helper keeps it
     * only weakly too, so it is held here.
     */
    private GlassUVCCameraTextureView mCameraTextureView;
    /**
     * Assigned only in init; while it is still null, deInit skips the helper teardown. The other
     * methods call UVCCameraHelper.getInstance() directly rather than reading this field.
     */
    private static UVCCameraHelper mCameraHelper;
    /**
     * The frame format and preview mode given to init, for the overloads that take none.
     */
    private int mFrameFormat = RKCameraFormat.FRAME_FORMAT_MJPEG_DEF;
    /**
     * The value 1 matches the mode that init(listener) passes and that startPreview(view, width,
     * height) uses.
     */
    private int mDefaultPreviewMode = 1;
    /**
     * Attached to the init view; every hook only logs, so surface creation or destruction does not
     * start or stop a preview from this class.
     */
    private CameraViewInterface.Callback callback = new CameraViewInterface.Callback() {
        @Override
        public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
            RKLogger.d("onSurfaceCreated---->is called ");
        }

        @Override
        public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {
            RKLogger.d("onSurfaceChanged---->is called : width = " + width + " && height = " + height);
        }

        @Override
        public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
            RKLogger.d("onSurfaceDestroy---->is called");
        }
    };
    /**
     * Forwards the helper's connect and disconnect events to the listener given to init; once
     * deInit clears that listener, these events are only logged.
     */
    private UVCCameraHelper.OnCameraHelperConnectListener onCameraHelperConnectListener = new UVCCameraHelper.OnCameraHelperConnectListener() {
        @Override
        public void onCameraConnect(UsbDevice device) {
            RKLogger.d("onCameraConnect ");
            if (cameraOnGlassCameraConnectListener != null) {
                cameraOnGlassCameraConnectListener.onGlassCameraConnected(device);
            }
        }

        @Override
        public void onCameraDisconnect() {
            RKLogger.d("onCameraDisconnect ");
            if (cameraOnGlassCameraConnectListener != null) {
                cameraOnGlassCameraConnectListener.onGlassCameraDisconnected();
            }
        }
    };
    /**
     * Relays camera events to the QualerixCameraCallback from setCameraCallback. When none is set,
     * the events are only logged.
     */
    private AbstractUVCCameraHandler.CameraCallback mCameraCallback = new AbstractUVCCameraHandler.CameraCallback() {
        @Override
        public void onOpen() {
            RKLogger.d("RKGlassCamera onOpen");
            if (mQualerixCameraCallback != null) {
                mQualerixCameraCallback.onOpen();
            }
        }

        @Override
        public void onClose() {
            RKLogger.d("RKGlassCamera onClose");
            if (mQualerixCameraCallback != null) {
                mQualerixCameraCallback.onClose();
            }
        }

        @Override
        public void onStartPreview() {
            RKLogger.d("RKGlassCamera onStartPreview");
            if (mQualerixCameraCallback != null) {
                mQualerixCameraCallback.onStartPreview();
            }
        }

        @Override
        public void onStopPreview() {
            RKLogger.d("RKGlassCamera onStopPreview");
            if (mQualerixCameraCallback != null) {
                mQualerixCameraCallback.onStopPreview();
            }
        }

        @Override
        public void onStartRecording() {
            RKLogger.d("RKGlassCamera onStartRecording");
            if (mQualerixCameraCallback != null) {
                mQualerixCameraCallback.onStartRecording();
            }
        }

        @Override
        public void onStopRecording() {
            RKLogger.d("RKGlassCamera onStopRecording");
            if (mQualerixCameraCallback != null) {
                mQualerixCameraCallback.onStopRecording();
            }
        }

        @Override
        public void onError(Exception e) {
            RKLogger.e("RKGlassCamera onError " + e.toString());
            if (mQualerixCameraCallback != null) {
                mQualerixCameraCallback.onError(e);
            }
        }
    };

    /**
     * Set inside the singleton's create, so after the first call getInstance returns it directly
     * without going through RKSingleton.
     */
    private static RKGlassCamera mInstance;
    private static final RKSingleton<RKGlassCamera> singleton = new RKSingleton<RKGlassCamera>() {
        @Override
        public RKGlassCamera create() {
            mInstance = new RKGlassCamera();
            return mInstance;
        }
    };

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private RKGlassCamera() {

    }

    public static RKGlassCamera getInstance() {
        return mInstance == null ? singleton.get() : mInstance;
    }

    /**
     * The built view lives on the application context and replaces any view from an earlier call;
     * it is then passed on with MJPEG format and preview mode 1.
     */
    public void init(OnGlassCameraConnectListener glassCameraConnectListener) {
        mCameraTextureView = new GlassUVCCameraTextureView(ContextUtil.getApplicationContext());
        init(RKCameraFormat.FRAME_FORMAT_MJPEG_DEF, 1, mCameraTextureView, glassCameraConnectListener);
    }

    @Override
    public void init(int frameFormat, int defaultPreviewMode, CameraViewInterface cameraTextureView, OnGlassCameraConnectListener glassCameraConnectListener) {
        mFrameFormat = frameFormat;
        mDefaultPreviewMode = defaultPreviewMode;
        if (glassCameraConnectListener != null) {
            this.cameraOnGlassCameraConnectListener = glassCameraConnectListener;
        }
        // deInit clears this flag and then checks it together with the device and voice flags to
        // decide whether the shared USB manager may be shut down.
        RKGlassSDKConfig.getInstance().setCameraModeUsed(true);
        // The first user initialises the connection manager; if another mode already did, only
        // camera permission is requested, and only when it is not yet granted.
        if (!RKUSBConnectManager.getInstance().hasInit()) {
            RKUSBConnectManager.getInstance().init();
        } else {
            if (!RKUSBConnectManager.getInstance().hasUSBCameraPermission()) {
                RKUSBConnectManager.getInstance().requestUSBCameraPermission();
            }
        }
        mUVCCameraView = new WeakReference<>(cameraTextureView);
        if (callback != null) {
            mUVCCameraView.get().setCallback(callback);
        }
        mCameraHelper = UVCCameraHelper.getInstance();
        mCameraHelper.setOnCameraHelperConnectListener(onCameraHelperConnectListener);
        // The default frame format reaches the helper before its USB monitor is set up on the same
        // view stored above.
        mCameraHelper.setDefaultFrameFormat(frameFormat);
        mCameraHelper.initUSBMonitor(cameraTextureView);
        //设置相机回调
        mCameraHelper.addCameraCallback(mCameraCallback);
    }

    /**
     * Tears down in order: helper relay, camera and helper first, then the camera-mode flag, then
     * the shared USB manager if nothing else uses it. The QualerixCameraCallback and the stored
     * views stay set.
     */
    public void deInit() {
        if (mCameraHelper != null) {
            // The relay is removed before the camera closes, so the events of this close are not
            // expected to reach QualerixCameraCallback.
            mCameraHelper.removeCameraCallback(mCameraCallback);
            mCameraHelper.closeCamera();
            mCameraHelper.release();
        }
        RKGlassSDKConfig.getInstance().setCameraModeUsed(false);
        // Example: if voice mode is still in use, the manager stays up, so a voice user keeps its
        // USB connection after the camera is released.
        if (!RKGlassSDKConfig.getInstance().isDeviceModeUsed() && !RKGlassSDKConfig.getInstance().isVoiceModeUsed() && !RKGlassSDKConfig.getInstance().isCameraModeUsed()) {
            RKUSBConnectManager.getInstance().deInit();
        }
        cameraOnGlassCameraConnectListener = null;
    }

    /**
     * No open check here, so preview frame listeners can be registered before the camera opens and
     * stay with the helper.
     */
    public void addOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener glassPreViewResultListener) {
        UVCCameraHelper.getInstance().addOnPreviewFrameListener(glassPreViewResultListener);
    }

    public void removeOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener glassPreViewResultListener) {
        UVCCameraHelper.getInstance().removeOnPreviewFrameListener(glassPreViewResultListener);
    }

    /**
     * Needs a connected device and camera permission, but not an open camera. True only means the
     * helper was asked to open. QualerixCameraCallback.onOpen reports the open.
     */
    public boolean openCamera() {
        // This is the only caller of checkConnection; the open-state check is not applied, because
        // opening is the purpose of this method.
        if (!checkConnection()) {
            return false;
        }
        if (RKUSBConnectManager.getInstance().hasUSBCameraPermission()) {
            UVCCameraHelper.getInstance().openCamera();
            return true;
        } else {
            RKLogger.e("openCamera fail");
            return false;
        }


    }

    public boolean isCameraOpened() {
        return UVCCameraHelper.getInstance().isCameraOpened();
    }

    /**
     * Needs only camera permission, with no connection or open check, so it returns true even when
     * no camera is open.
     */
    public boolean closeCamera() {
        if (RKUSBConnectManager.getInstance().hasUSBCameraPermission()) {
            UVCCameraHelper.getInstance().closeCamera();
            return true;
        } else {
            RKLogger.e("closeCamera fail");
            return false;
        }
    }

    /**
     * The open check runs before the permission check. True means the capture request reached the
     * helper, and its outcome is left to onCaptureListener.
     */
    public boolean takePicture(String path, AbstractUVCCameraHandler.OnCaptureListener onCaptureListener) {

        if (!checkCameraOpened()) {
            return false;
        }

        if (RKUSBConnectManager.getInstance().hasUSBCameraPermission()) {
            UVCCameraHelper.getInstance().capturePicture(path, onCaptureListener);
            return true;
        } else {
            RKLogger.e("takePicture fail");
            return false;
        }
    }

    /**
     * Recording runs through the helper's pusher; this overload passes no RecordParams, while the
     * next one forwards the caller's.
     */
    public boolean startRecord(AbstractUVCCameraHandler.OnEncodeResultListener onEncodeResultListener) {
        if (!checkCameraOpened()) {
            return false;
        }
        if (RKUSBConnectManager.getInstance().hasUSBCameraPermission()) {
            UVCCameraHelper.getInstance().startPusher(onEncodeResultListener);
            return true;
        } else {
            RKLogger.e("startRecord fail");
            return false;
        }
    }

    public boolean startRecord(RecordParams recordParams, AbstractUVCCameraHandler.OnEncodeResultListener onEncodeResultListener) {
        if (!checkCameraOpened()) {
            return false;
        }
        if (RKUSBConnectManager.getInstance().hasUSBCameraPermission()) {
            UVCCameraHelper.getInstance().startPusher(recordParams, onEncodeResultListener);
            return true;
        } else {
            RKLogger.e("startRecord fail");
            return false;
        }
    }

    /**
     * Checks only the open state, not permission, and returns true whether or not a recording was
     * running.
     */
    public boolean stopRecord() {
        if (!checkCameraOpened()) {
            return false;
        }
        UVCCameraHelper.getInstance().stopPusher();
        return true;
    }

    /**
     * A closed camera gives false, the same answer as an open camera that is not pushing.
     */
    public boolean isRecording() {
        if (!checkCameraOpened()) {
            return false;
        }
        return UVCCameraHelper.getInstance().isPushing();
    }

    public boolean setAutoFocus(boolean autoFocus) {
        if (!checkCameraOpened()) {
            return false;
        }
        UVCCameraHelper.getInstance().setAutoFocus(autoFocus);
        return true;
    }

    /**
     * The helper reports auto-focus as an int: any value above 0 reads as on, and 0, a negative
     * value or a closed camera reads as off.
     */
    public boolean isAutoFocus() {
        if (!checkCameraOpened()) {
            return false;
        }
        return UVCCameraHelper.getInstance().getAutoFocus() > 0;
    }

    public boolean setZoom(int zoom) {
        if (!checkCameraOpened()) {
            return false;
        }
        UVCCameraHelper.getInstance().setZoom(zoom);
        return true;
    }

    /**
     * Returns -1 for a closed camera; otherwise it returns the helper's zoom value unchanged.
     */
    public int getZoom() {
        if (!checkCameraOpened()) {
            return -1;
        }
        return UVCCameraHelper.getInstance().getZoom();
    }

    /**
     * Goes straight to the USB manager, with no connection or open check.
     */
    public boolean requestUSBCameraPermission() {
        return RKUSBConnectManager.getInstance().requestUSBCameraPermission();
    }

    /**
     * A null listener is ignored, so any listener already set in the USB manager stays in place.
     */
    public void setUSBCameraPermissionCallback(OnUSBCameraPermissionListener glassCameraPermission) {
        if (glassCameraPermission != null) {
            RKUSBConnectManager.getInstance().setUSBCameraPermissionCallback(glassCameraPermission);
        }
    }

    /**
     * Always uses preview mode 1, not the mode stored by init.
     */
    public boolean startPreview(Object view, int width, int height) {
        if (!checkCameraOpened()) {
            return false;
        }
        return startPreview(view, width, height, 1);
    }

    /**
     * Previews into the view given to init, at the helper's preview size.
     */
    @Override
    public boolean startPreview() {
        // If init has not run, or the weakly held view has been collected, null is passed on as
        // the view.
        return startPreview(mUVCCameraView == null ? null : mUVCCameraView.get());
    }

    @Override
    public boolean startPreview(Object view) {
        // The size is the helper's current preview size; the mode is the one stored by init, which
        // is 1 before any init.
        return startPreview(view, UVCCameraHelper.getInstance().getPreviewWidth(), UVCCameraHelper.getInstance().getPreviewHeight(), mDefaultPreviewMode);
    }

    /**
     * Every startPreview overload ends here. True only means the request reached the helper, and
     * the start itself is relayed through QualerixCameraCallback.onStartPreview.
     */
    public boolean startPreview(Object view, int width, int height, int previewMode) {
        if (!checkCameraOpened()) {
            return false;
        }
        UVCCameraHelper.getInstance().startPreview(view, width, height, previewMode);
        return true;
    }

    /**
     * Returns -1 unless the camera is open and the helper's preview-state check passes. The first
     * test uses isCameraOpened, which writes nothing to the log.
     */
    public int getPreviewWidth() {
        if (!isCameraOpened()) {
            return -1;
        }
        if (!checkPreviewState()) {
            return -1;
        }
        return UVCCameraHelper.getInstance().getPreviewWidth();
    }


    /**
     * Uses the same two gates as getPreviewWidth and returns -1 when either fails.
     */
    public int getPreviewHeight() {
        if (!isCameraOpened()) {
            return -1;
        }
        if (!checkPreviewState()) {
            return -1;
        }
        return UVCCameraHelper.getInstance().getPreviewHeight();
    }

    /**
     * Always returns a non-null list. A closed camera, or a helper list that
     * CollectionUtils.isEmpty rejects, gives a new empty list; otherwise each Size is copied in
     * order, so [1280x720, 640x480] becomes two GlassPreviewSize objects with those widths and
     * heights.
     */
    public List<GlassPreviewSize> getSupportedPreviewSizes(int format) {
        if (!checkCameraOpened()) {
            return new ArrayList<>();
        }
        List<Size> sizeList = UVCCameraHelper.getInstance().getSupportedPreviewSizes(format);
        if (CollectionUtils.isEmpty(sizeList)) {
            return new ArrayList<>();
        }

        List<GlassPreviewSize> glassPreviewSizeList = new ArrayList<>();
        for (Size size : sizeList) {
            glassPreviewSizeList.add(new GlassPreviewSize(size.width, size.height));
        }

        return glassPreviewSizeList;
    }

    @Override
    public List<GlassPreviewSize> getSupportedPreviewSizes() {
        // Uses the format stored by init, which is MJPEG before any init.
        return getSupportedPreviewSizes(mFrameFormat);
    }

    public boolean stopPreview() {
        if (!checkCameraOpened()) {
            return false;
        }
        UVCCameraHelper.getInstance().stopPreview();
        return true;
    }

    /**
     * Gives false for a closed camera; otherwise it returns the helper's own preview state.
     */
    public boolean checkPreviewState() {
        if (!checkCameraOpened()) {
            return false;
        }
        return UVCCameraHelper.getInstance().checkPreviewState();
    }

    /**
     * Only one callback is held at a time, so a new one replaces the old, and null detaches it.
     */
    public void setCameraCallback(QualerixCameraCallback callback) {
        this.mQualerixCameraCallback = callback;
    }

    /**
     * The warning carries the caller's stack from StackUtil, so the log shows which entry point
     * ran without a connection.
     */
    private boolean checkConnection() {
        if (!UVCCameraHelper.getInstance().isConnected()) {
            Logger.w("Camera is not connected!\n" + StackUtil.getStack());
            return false;
        }
        return true;
    }

    /**
     * Used as the open gate by most public methods; each failed check logs a warning together with
     * the current stack.
     */
    private boolean checkCameraOpened() {
        if (!UVCCameraHelper.getInstance().isCameraOpened()) {
            Logger.w("Camera is not opened!\n" + StackUtil.getStack());
            return false;
        }
        return true;
    }

    /**
     * A public alias for the private open check, with the same logging on failure.
     */
    public boolean checkCameraState(){
        return checkCameraOpened();
    }

    /**
     * Receives the events relayed by mCameraCallback, one method per helper camera event; onError
     * gets the exception the helper reported.
     */
    public interface QualerixCameraCallback {
        void onOpen();

        void onClose();

        void onStartPreview();

        void onStopPreview();

        void onStartRecording();

        void onStopRecording();

        void onError(Exception e);
    }

    /**
     * The exposure methods are synchronized on this instance, unlike the rest of the class, so
     * exposure calls from different threads run here one at a time. The annotation expects one of
     * the RKExposureMode bit values 1, 2, 4 or 8, and a helper result of 0 or more counts as
     * success.
     */
    public synchronized boolean setExposureMode(@RKExposureMode int mode) {
        if (!checkCameraOpened()) {
            return false;
        }
        return UVCCameraHelper.getInstance().setExposureMode(mode) >= 0;
    }

    public synchronized int getExposureMode() {
        if (!checkCameraOpened()) {
            return -1;
        }

        return UVCCameraHelper.getInstance().getExposureMode();
    }

    /**
     * A negative helper result means failure; 0 and above mean success.
     */
    public synchronized boolean setExposure(int exposure) {
        if (!checkCameraOpened()) {
            return false;
        }

        return UVCCameraHelper.getInstance().setExposure(exposure) >= 0;
    }

    /**
     * Returns -1 for a closed camera; otherwise it returns the helper's current exposure value.
     */
    public synchronized int getExposure() {
        if (!checkCameraOpened()) {
            return -1;
        }

        return UVCCameraHelper.getInstance().getExposure();
    }

    /**
     * Returns -1 for a closed camera; otherwise it returns the helper's getExposureMin result, and
     * the max and default getters below follow the same pattern.
     */
    public synchronized int getExposureMin() {
        if (!checkCameraOpened()) {
            return -1;
        }

        return UVCCameraHelper.getInstance().getExposureMin();
    }

    public synchronized int getExposureMax() {
        if (!checkCameraOpened()) {
            return -1;
        }

        return UVCCameraHelper.getInstance().getExposureMax();
    }

    public synchronized int getExposureDef() {
        if (!checkCameraOpened()) {
            return -1;
        }

        return UVCCameraHelper.getInstance().getExposureDef();
    }
}
