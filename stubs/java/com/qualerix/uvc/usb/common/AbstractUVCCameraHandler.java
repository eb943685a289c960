/*
 * Stand-in for the UVC camera library (native driver): the camera handler's listener types.
 * UVCCameraHandler does the work.
 */
package com.qualerix.uvc.usb.common;

public abstract class AbstractUVCCameraHandler {

    /**
     * Camera events, called on the camera thread.
     */
    public interface CameraCallback {
        void onOpen();

        void onClose();

        void onStartPreview();

        void onStopPreview();

        void onStartRecording();

        void onStopRecording();

        void onError(Exception e);
    }

    /**
     * Each preview frame as NV21 (YUV420SP) bytes, with its time in ms.
     */
    public interface OnPreViewResultListener {
        void onPreviewResult(byte[] data, long timestamp);
    }

    /**
     * The path of a still image once it is written.
     */
    public interface OnCaptureListener {
        void onCaptureResult(String picturePath);
    }

    /**
     * Each frame as it is recorded, then the path of the finished recording.
     */
    public interface OnEncodeResultListener {
        void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type);

        void onRecordResult(String videoPath);
    }
}
