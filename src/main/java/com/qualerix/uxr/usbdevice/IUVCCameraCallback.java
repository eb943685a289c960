package com.qualerix.uxr.usbdevice;

/**
 * Events forwarded by UVCCameraControl. Each forward is skipped while no callback is set, so an
 * implementation sees nothing until setUVCCameraCallback has run.
 */
public interface IUVCCameraCallback {

    /**
     * glass camera onOpen
     */
    public void onOpen();
    /**
     * glass camera onClose
     */
    public void onClose();

    /**
     * glass camera onStartPreview
     */
    public void onStartPreview();
    /**
     * glass camera onStopPreview
     */
    public void onStopPreview();

    /**
     * glass camera onStartRecording
     */
    public void onStartRecording();
    /**
     * glass camera onStopRecording
     */
    public void onStopRecording();

    /**
     * 拍照回调
     * @param picturePath 图片路径
     */
    public void onCaptureResult(String picturePath);

    /**
     * 录像结果
     * @param videoPath 视频路径
     */
    public void onRecordResult(String videoPath);

    /**
     * USB 相机连接
     */
    public void onCameraConnect();

    /**
     * USB 相机断开连接
     */
    public void onCameraDisconnect();

    /**
     * USB 相机权限被拒绝
     */
    public void onCameraPermissionDenied();
}
