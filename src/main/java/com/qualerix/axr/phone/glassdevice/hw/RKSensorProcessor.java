/*
 * Process-wide GlassSensorListener reached through getInstance; every callback body is empty, so
 * it accepts sensor readings and does nothing with them.
 */
package com.qualerix.axr.phone.glassdevice.hw;

import com.qualerix.utils.RKSingleton;

public class RKSensorProcessor implements GlassSensorListener {
    /**
     * Private so that instances come only from the singleton's create method.
     */
    private RKSensorProcessor(){}

    /**
     * Anonymous RKSingleton subclass in which create supplies the instance and get hands it back;
     * when and how often create runs is decided inside RKSingleton.
     */
    private static final RKSingleton<RKSensorProcessor> singleton = new RKSingleton<RKSensorProcessor>() {
        @Override
        public RKSensorProcessor create() {
            return new RKSensorProcessor();
        }
    };
    public static RKSensorProcessor getInstance(){
        return singleton.get();
    }

    @Override
    public void OnGyroscopEvnet(long timestamp, float[] data) {

    }

    @Override
    public void OnMagnetFieldEvent(long timestamp, float[] data) {

    }

    @Override
    public void OnAcceleroMeterEvent(long timestamp, float[] data) {

    }

    @Override
    public void OnRotationVectorUpdate(long timestamp, float[] data) {

    }

    @Override
    public void OnGameRotationVectorUpdate(long timestamp, float[] data) {

    }

    @Override
    public void onPSensorUpdate(boolean present) {

    }

    @Override
    public void onLSensorUpdate(int lux) {

    }

    @Override
    public void OnVsyncTimeUpdate(long timestamp) {

    }
}
