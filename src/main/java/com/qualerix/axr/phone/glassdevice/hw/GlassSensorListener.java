/*
 * Receiver for glass sensor streams, where gyroscope, magnetic field, accelerometer and rotation
 * vector readings each pass a timestamp with a float array, PSensor a boolean, LSensor an integer
 * lux value and vsync only a timestamp.
 */
package com.qualerix.axr.phone.glassdevice.hw;

public interface GlassSensorListener {
    void OnGyroscopEvnet(long timestamp, final float[] data);
    void OnMagnetFieldEvent(long timestamp, final float[] data);
    void OnAcceleroMeterEvent(long timestamp, final float[] data);
    void OnRotationVectorUpdate(long timestamp, final float[] data);
    void OnGameRotationVectorUpdate(long timestamp, final float[] data);
    void onPSensorUpdate(boolean present);
    void onLSensorUpdate(int lux);
    void OnVsyncTimeUpdate(long timestamp);
}
