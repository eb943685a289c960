package com.qualerix.axr.phone.glasscamera;

import com.qualerix.axr.phone.glasscamera.callback.OnGlassCameraConnectListener;
import com.qualerix.axr.phone.glasscamera.data.GlassPreviewSize;
import com.qualerix.axr.phone.glassdevice.callback.OnUSBCameraPermissionListener;
import com.qualerix.uvc.usb.common.AbstractUVCCameraHandler;
import com.qualerix.uvc.usb.encoder.RecordParams;
import com.qualerix.uvc.usb.widget.CameraViewInterface;

import java.util.List;

/**
 * Contract for the glasses' USB (UVC) camera. Call init before anything else, and call deInit to
 * undo it. Most operations return a boolean that reports whether the request was made. Integer
 * getters return camera values. Preview frames reach listeners added with
 * addOnPreviewFrameListener until they are removed again. Lifecycle and error events go to the
 * single callback set with setCameraCallback. The exposure modes in RKExposureMode are the single
 * bits 1, 2, 4 and 8. Frame formats are the RKCameraFormat constants 0 to 4.
 */
public interface IRKGlassCamera {

    /**
     * 初始化
     *
     * @param frameFormat          帧格式
     * @param defaultPreviewMode   预览模式
     * @param cameraView           视图
     * @param onGlassCameraConnectListener    连接回调
     */
    void init(int frameFormat,
              int defaultPreviewMode,
              CameraViewInterface cameraView,
              OnGlassCameraConnectListener onGlassCameraConnectListener);

    /**
     * 反初始化
     */
    void deInit();

    /**
     * 打开相机
     * @return 是否成功
     */
    boolean openCamera();

    /**
     * 关闭相机
     * @return 是否成功
     */
    boolean closeCamera();

    /**
     * 拍照
     * @param path     照片路径
     * @param listener 照片路径回调
     * @return 是否成功
     */
    boolean takePicture(String path, AbstractUVCCameraHandler.OnCaptureListener listener);

    /**
     * 开始录像
     * @param listener {@link AbstractUVCCameraHandler.OnEncodeResultListener}
     * @return 是否成功
     */
    boolean startRecord(AbstractUVCCameraHandler.OnEncodeResultListener listener);

    /**
     * 开始录像
     * @param recordParams 录像参数
     * @param listener     {@link AbstractUVCCameraHandler.OnEncodeResultListener}
     * @return 是否成功
     */
    boolean startRecord(RecordParams recordParams, AbstractUVCCameraHandler.OnEncodeResultListener listener);

    /**
     * 停止录像
     * @return 是否成功
     */
    boolean stopRecord();

    /**
     * 是否正在录像
     * @return 是否正在录像
     */
    boolean isRecording();

    /**
     * 设置自动对焦
     * @param autoFocus 是否自动对焦
     * @return 是否成功
     */
    boolean setAutoFocus(boolean autoFocus);

    /**
     * 设置变焦
     * @param zoom 变焦值
     * @return 是否成功
     */
    boolean setZoom(int zoom);

    /**
     * 获取变焦
     * @return 变焦值
     */
    int getZoom();

    /**
     * 相机是否打开
     * @return 是否打开
     */
    boolean isCameraOpened();

    /**
     * 请求相机权限
     * @return 是否成功
     */
    boolean requestUSBCameraPermission();

    /**
     * 相机权限回调
     * @param glassCameraPermission {@link OnUSBCameraPermissionListener}
     */
    void setUSBCameraPermissionCallback(OnUSBCameraPermissionListener glassCameraPermission);

    /**
     * 开始预览
     * @return 是否成功
     */
    boolean startPreview();

    /**
     * 开始预览
     * @param view 预览视图
     * @return 是否成功
     */
    boolean startPreview(Object view);

    /**
     * 获取预览宽度
     * @return 预览宽度
     */
    int getPreviewWidth();
    /**
     * 获取预览高度
     * @return 预览高度
     */
    int getPreviewHeight();

    /**
     * 获取支持的预览分辨率
     * @return 分辨率
     */
    List<GlassPreviewSize> getSupportedPreviewSizes();

    /**
     * 停止预览
     * @return 是否成功
     */
    boolean stopPreview();

    /**
     * 添加预览回调
     * @param listener {@link AbstractUVCCameraHandler.OnPreViewResultListener}
     */
    void addOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener);

    /**
     * 移除预览回调
     * @param listener {@link AbstractUVCCameraHandler.OnPreViewResultListener}
     */
    void removeOnPreviewFrameListener(AbstractUVCCameraHandler.OnPreViewResultListener listener);

    /**
     * 设置事件回调
     * @param qualerixCameraCallback {@link RKGlassCamera.QualerixCameraCallback}
     */
    void setCameraCallback(RKGlassCamera.QualerixCameraCallback qualerixCameraCallback);

    /**
     * 设置曝光模式
     * @param mode 曝光模式，参考 {@link RKExposureMode} 定义
     * @return 是否成功
     */
    boolean setExposureMode(@RKExposureMode int mode);

    /**
     * 获取曝光模式
     * @return 曝光模式
     */
    int getExposureMode();

    /**
     * 设置曝光
     * @param exposure 曝光值
     * @return 是否成功
     */
    boolean setExposure(int exposure);

    /**
     * 获取曝光
     * @return 曝光值
     */
    int getExposure();
}
