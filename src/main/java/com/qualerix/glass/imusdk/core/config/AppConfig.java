/*
 * Integer and string constants: settings keys with on/off values for voice and IMU wakeup, the two
 * IMU source types that IMUManager branches on, and a default scale.
 */
package com.qualerix.glass.imusdk.core.config;

public interface AppConfig {
    interface Settings {
        //开关声音唤醒的key
        String DB_VOICE_WAKEUP_KEY = "qualerix_wakeup_setting";

        //开关IMU唤醒的key
        String DB_IMU_WAKEUP_KEY = "qualerix_wakeup_imu_setting";
        //开关声音唤醒 on
        int VOICE_ON = 1;
        //开关声音唤醒 off
        int VOICE_OFF = 0;

        //开关IMU唤醒的 on
        int IMU_ON = 1;

        //开关IMU唤醒的 off
        int IMU_OFF = 0;
    }

    interface Imu {
        int FOUR = 0;
        int RAW_DATE = 1;
    }

    interface Scale {
        float DEFAULT_VAL = 1.4f;
    }
}
