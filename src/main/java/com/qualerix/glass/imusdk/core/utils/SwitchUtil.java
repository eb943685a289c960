/*
 * Reads two integer switches from Settings.Global and turns each into a boolean. The voice switch
 * counts as on when the setting is missing, because its default equals VOICE_ON. The IMU switch is
 * true only when the stored value equals IMU_ON, and it falls back to IMU_OFF when the setting is
 * missing.
 */
package com.qualerix.glass.imusdk.core.utils;

import android.app.Application;
import android.provider.Settings;

import com.qualerix.glass.imusdk.core.config.AppConfig;

public class SwitchUtil {

    private final static String QUALERIX_WAKEUP_IS_OPEN = "qualerix_wakeup_setting";
    private final static String QUALERIX_WAKEUP_IMU_IS_OPEN = "qualerix_wakeup_imu_setting";

    public static boolean getVoiceWakeup(Application application){
        return  Settings.Global.getInt(application.getContentResolver(), QUALERIX_WAKEUP_IS_OPEN, AppConfig.Settings.VOICE_ON) == AppConfig.Settings.VOICE_ON;
    }


    public static boolean getIMUWakeup(Application application){
        return  Settings.Global.getInt(application.getContentResolver(), QUALERIX_WAKEUP_IMU_IS_OPEN, AppConfig.Settings.IMU_OFF) == AppConfig.Settings.IMU_ON;
    }


}
