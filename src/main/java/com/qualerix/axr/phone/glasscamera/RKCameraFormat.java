package com.qualerix.axr.phone.glasscamera;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 视频帧格式
 */
@Retention(RetentionPolicy.CLASS)
public @interface RKCameraFormat {
    /**
     * 图像数据格式，标准YUYV
     */
    int FRAME_FORMAT_YUYV = 0;
    /**
     * 图像数据格式，默认MJPEG
     */
    int FRAME_FORMAT_MJPEG_DEF = 1;
    /**
     * 图像数据格式，YUV灰度
     */
    int FRAME_FORMAT_GRAY = 2;
    /**
     * 图像数据格式，自定义NV21
     */
    int FRAME_FORMAT_NV21 = 3;
    /**
     * 图像数据格式，自定义NV12
     */
    int FRAME_FORMAT_NV12 = 4;
}
