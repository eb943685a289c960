/*
 * Holds three process-wide flags that record whether device, voice and camera features are in use.
 * The shared instance is created lazily by getInstance without locking. RKGlassDevice sets the
 * device flag in init and clears it in deInit, then shuts down the USB manager only when all three
 * flags are false.
 */
package com.qualerix.axr.phone.glassdevice;

public class RKGlassSDKConfig {
    private static RKGlassSDKConfig instance;
    private boolean deviceModeUsed = false;
    private boolean voiceModeUsed = false;

    private boolean cameraModeUsed = false;


    private RKGlassSDKConfig() {

    }

    public static RKGlassSDKConfig getInstance() {
        if (instance == null) {
            instance = new RKGlassSDKConfig();
        }
        return instance;
    }

    public boolean isDeviceModeUsed() {
        return deviceModeUsed;
    }

    /**
     * 设置是否使用眼镜
     *
     * @param deviceModeUsed true/false
     * @return RKGlassSDKConfig
     */
    public RKGlassSDKConfig setDeviceModeUsed(boolean deviceModeUsed) {
        // Setters return this so calls can be chained.
        this.deviceModeUsed = deviceModeUsed;
        return this;
    }

    public boolean isVoiceModeUsed() {
        return voiceModeUsed;
    }

    /**
     * 设置是否使用语音流音频通路，使用设置为true反之为false
     *
     * @param voiceModeUsed true/false
     * @return RKGlassSDKConfig
     */
    public RKGlassSDKConfig setVoiceModeUsed(boolean voiceModeUsed) {
        this.voiceModeUsed = voiceModeUsed;
        return this;
    }


    public boolean isCameraModeUsed() {
        return cameraModeUsed;
    }

    /**
     * 设置是否使用眼镜摄像头，使用设置为true反之为false
     *
     * @param cameraModeUsed true/false
     * @return RKGlassSDKConfig
     */
    public RKGlassSDKConfig setCameraModeUsed(boolean cameraModeUsed) {
        this.cameraModeUsed = cameraModeUsed;
        return this;
    }

}
