/*
 * Turns game rotation vector readings into pitch, roll and yaw in degrees and passes them to every
 * registered listener. initialize must run before startListening, because startListening registers
 * with the sensor manager and sensor that initialize looks up. Each start clears the stored start
 * heading, so the first reading after it becomes yaw zero.
 */
package com.qualerix.glass.imusdk.core.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports the head's orientation from the system game rotation vector, in degrees: yaw counts
 * from where listening started and grows when the head turns left.
 */
public class Orientation implements SensorEventListener {
    private static final Orientation INSTANCE = new Orientation();

    /**
     * Copy-on-write, so listeners can be added or removed while a reading is being sent out
     * without disturbing the loop.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final float[] mRotation = new float[9];
    private SensorManager mSensorManager;
    private Sensor mSensor;
    private boolean mListening;
    /**
     * NaN means no reading has arrived since the last start; the next reading sets it.
     */
    private float mStartHeading = Float.NaN;

    public interface Listener {
        void onOrientationChanged(float pitch, float roll, float yaw);
    }

    private Orientation() {
    }

    public static Orientation getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
    }

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void startListening() {
        if (mListening) {
            return;
        }
        mStartHeading = Float.NaN;
        // Stays false if registration fails, so a later start tries again.
        mListening = mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    public void stopListening() {
        if (!mListening) {
            return;
        }
        mSensorManager.unregisterListener(this);
        mListening = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(mRotation, event.values);
        // The display looks along the device's -Z axis; in the world (Z up) that is
        // (-r[2], -r[5], -r[8]). Its heading turns counter-clockwise, seen from above, to the left.
        float heading = (float) Math.toDegrees(Math.atan2(-mRotation[5], -mRotation[2]));
        if (Float.isNaN(mStartHeading)) {
            mStartHeading = heading;
        }
        // Wraps the difference into (-180, 180]: a start of 170 and a heading of -170 give -340,
        // which becomes 20.
        float yaw = heading - mStartHeading;
        if (yaw > 180) {
            yaw -= 360;
        } else if (yaw <= -180) {
            yaw += 360;
        }
        // Pitch is the elevation of the forward vector: its up component measured against its
        // length along the ground, so looking level gives 0.
        float pitch = (float) Math.toDegrees(Math.atan2(-mRotation[8], Math.hypot(mRotation[2], mRotation[5])));
        // Roll compares the up components of the device's X and Y axes; with Y pointing straight
        // up they are 0 and 1, which gives 0.
        float roll = (float) Math.toDegrees(Math.atan2(mRotation[6], mRotation[7]));
        for (Listener listener : mListeners) {
            listener.onOrientationChanged(pitch, roll, yaw);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
