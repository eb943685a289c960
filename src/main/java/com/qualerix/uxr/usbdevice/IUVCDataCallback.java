package com.qualerix.uxr.usbdevice;

/**
 * Receives every preview frame as raw bytes plus timestamp, from startGetCameraData until
 * stopGetCameraData.
 */
public interface IUVCDataCallback {

    /**
     *
     * @param data 预览数据
     * @param timestamp 预览数据的时间戳
     */
    public void onPreviewResult(byte[] data, long timestamp);
}
