package com.qualerix.axr.phone.glasscamera;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 曝光模式
 */
@Retention(RetentionPolicy.CLASS)
public @interface RKExposureMode {
    /**
     * 设置曝光模式为手动
     */
    int UVC_AUTO_EXPOSURE_MODE_MANUAL = 1 << 0;
    /**
     * 设置曝光模式为自动
     */
    int UVC_AUTO_EXPOSURE_MODE_AUTO = 1 << 1;
    /**
     * 设置曝光模式为快门优先
     */
    int UVC_AUTO_EXPOSURE_MODE_SHUTTER_PRIORITY = 1 << 2;
    /**
     * 设置曝光模式为光圈优先
     */
    int UVC_AUTO_EXPOSURE_MODE_APERTURE_PRIORITY = 1 << 3;
}
