package com.qualerix.glasssdk2;

/**
 * Glass Event Callback, to get event happen in glass
 */
public class OnGlassEvent {
    /**
     * while connect glass, this method will be called
     */
    public void OnConnect(){}

    /**
     * while disconnect glass, this method will be called
     */
    public void OnDisconnect(){}

    /**
     * while key press event happen in glass, this method will be called
     * @param KeyID
     * @param pressState
     */
    public void OnKeyPress(int KeyID,boolean pressState){}

    /**
     * while touch press event happen in glass, this method will be called
     * @param pressState
     */
    public void OnTouchPress(int pressState){}

    /**
     * while touch event happen in glass, this method will be called
     * @param gesture
     * @param slideLength
     */
    public void OnTouchEvent(int gesture,int slideLength){}

    /**
     * while p sensor event happen in glass, this method will be called
     * @param bIsNear
     */
    public void OnPSensorUpdate(boolean bIsNear){}

    /**
     * while l sensor event happen in glass, this method will be called
     * @param lux
     */
    public void OnLSensorUpdate(int lux){}

    /**
     * while accelerator meter happen in glass, this method will be called
     * @param evt_timestamp
     * @param sensor_values
     */
    public void  OnAcceleratorMeterEvent(long evt_timestamp,float [] sensor_values){}

    /**
     * while gyroscope event happen in glass, this method will be called
     * @param evt_timestamp
     * @param sensor_values
     */
    public void OnGyroscopeEvent(long evt_timestamp,float [] sensor_values){}

    /**
     * while Magnet field event happen in glass, this method will be called
     * and rotation value will not be used, because of no compass
     * @param evt_timestamp
     * @param magnet_values
     */
    public void OnMagnetFieldEvent(long evt_timestamp,float [] magnet_values){}


    /**
     * while vsync time updated, this method will be called
     * @param vsync_time
     */
    public void OnVsyncTimeUpdate(long vsync_time){}

    /**
     * calculate by A+G, without magnet field
     * @param evt_timestamp
     * @param sensor_values
     */
    public void OnGameRotationVectorUpdate(long evt_timestamp, float[] sensor_values){}

    /**
     * Rotation vector of sensor, with magnet options
     * @param evt_timestamp
     * @param sensor_values
     */
    public void  OnRotationVectorUpdate(long evt_timestamp, float[] sensor_values){}

    /**
     * this method called while sensor accuracy updated
     * @param sensor_type
     * @param accuracy
     */
    public void OnAccuracyChanged(int sensor_type,int accuracy){}

}
