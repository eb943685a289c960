package com.qualerix.glass.imusdk.core.sensors;

import android.hardware.SensorEventListener;

/**
 * Wraps a sampling sensor. start() and stop() control sampling, and registered
 * SensorEventListeners receive its events.
 */
public interface SensorEventProvider {
    /**
     * Start sampling the sensor.
     */
    public void start();

    /**
     * Stop sampling the sensor.
     */
    public void stop();

    /**
     * Register a listener for the sensor. The listener will be notified when the sensor changes.
     * @param listener The listener to register.
     */
    public void registerListener(SensorEventListener listener);

    /**
     * Unregister a listener.
     * @param listener The listener to unregister.
     */
    public void unregisterListener(SensorEventListener listener);
}
