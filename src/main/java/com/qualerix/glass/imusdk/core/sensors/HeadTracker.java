package com.qualerix.glass.imusdk.core.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the head from the gyroscope and the accelerometer. The gyroscope's rates are integrated;
 * gravity from the accelerometer levels the estimate and slowly pulls pitch and roll back, while
 * yaw comes from the gyroscope alone and counts from where tracking started. World Y is up.
 */
public class HeadTracker implements SensorEventListener {
    // Share of the tilt error that each accelerometer sample corrects.
    private static final double GRAVITY_GAIN = 0.02;
    // The head view is extrapolated from the last gyroscope rate by at most this long.
    private static final long MAX_PREDICTION_NS = 50_000_000L;

    private final SensorEventProvider mSensorEventProvider;
    private final Clock mClock;
    // The head's rotation into the world as a quaternion w, x, y, z.
    private final double[] mRotation = new double[4];
    private final float[] mLastGyro = new float[3];
    private long mLastGyroTimestamp;
    private long mLastGyroClockTime;
    private boolean mLevelled;
    private boolean mTracking;

    public HeadTracker(SensorEventProvider sensorEventProvider, Clock clock) {
        mSensorEventProvider = sensorEventProvider;
        mClock = clock;
        mRotation[0] = 1;
    }

    public static HeadTracker createFromContext(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return new HeadTracker(new DeviceSensorLooper(sensorManager), new SystemClock());
    }

    public void startTracking() {
        if (mTracking) {
            return;
        }
        synchronized (this) {
            mRotation[0] = 1;
            mRotation[1] = mRotation[2] = mRotation[3] = 0;
            mLastGyroTimestamp = 0;
            mLevelled = false;
        }
        mSensorEventProvider.registerListener(this);
        mSensorEventProvider.start();
        mTracking = true;
    }

    public void stopTracking() {
        if (!mTracking) {
            return;
        }
        mSensorEventProvider.stop();
        mSensorEventProvider.unregisterListener(this);
        mTracking = false;
    }

    /**
     * Writes the head view (world to head, 4x4 column-major) at the clock's current time.
     */
    public void getLastHeadView(float[] headView, int offset) {
        double[] q;
        synchronized (this) {
            q = mRotation.clone();
            if (mLastGyroTimestamp != 0) {
                double dt = Math.min(mClock.nanoTime() - mLastGyroClockTime, MAX_PREDICTION_NS) * 1e-9;
                rotate(q, mLastGyro[0] * dt, mLastGyro[1] * dt, mLastGyro[2] * dt);
            }
        }
        double w = q[0], x = q[1], y = q[2], z = q[3];
        // Column-major storage of the transposed rotation is the rotation's rows in order.
        float[] rows = {
                (float) (1 - 2 * (y * y + z * z)), (float) (2 * (x * y - w * z)), (float) (2 * (x * z + w * y)), 0,
                (float) (2 * (x * y + w * z)), (float) (1 - 2 * (x * x + z * z)), (float) (2 * (y * z - w * x)), 0,
                (float) (2 * (x * z - w * y)), (float) (2 * (y * z + w * x)), (float) (1 - 2 * (x * x + y * y)), 0,
                0, 0, 0, 1};
        System.arraycopy(rows, 0, headView, offset, 16);
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_GYROSCOPE) {
            if (mLastGyroTimestamp != 0) {
                double dt = (event.timestamp - mLastGyroTimestamp) * 1e-9;
                rotate(mRotation, event.values[0] * dt, event.values[1] * dt, event.values[2] * dt);
            }
            mLastGyroTimestamp = event.timestamp;
            mLastGyroClockTime = mClock.nanoTime();
            System.arraycopy(event.values, 0, mLastGyro, 0, 3);
        } else if (type == Sensor.TYPE_ACCELEROMETER) {
            level(event.values[0], event.values[1], event.values[2]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Turns the estimate so that world up moves toward the measured up (the accelerometer reads
     * +g upward at rest): fully on the first sample, by GRAVITY_GAIN after.
     */
    private void level(double ax, double ay, double az) {
        double norm = Math.sqrt(ax * ax + ay * ay + az * az);
        if (norm < 1e-3) {
            return;
        }
        ax /= norm;
        ay /= norm;
        az /= norm;
        double w = mRotation[0], x = mRotation[1], y = mRotation[2], z = mRotation[3];
        // World up seen from the head: the middle row of the rotation.
        double ux = 2 * (x * y + w * z), uy = 1 - 2 * (x * x + z * z), uz = 2 * (y * z - w * x);
        double nx = ay * uz - az * uy, ny = az * ux - ax * uz, nz = ax * uy - ay * ux;
        double sin = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (sin < 1e-9) {
            mLevelled = true;
            return;
        }
        double angle = Math.atan2(sin, ax * ux + ay * uy + az * uz) * (mLevelled ? GRAVITY_GAIN : 1);
        mLevelled = true;
        rotate(mRotation, nx / sin * angle, ny / sin * angle, nz / sin * angle);
    }

    /**
     * q = q * (rotation by the vector r in the head's frame), normalised.
     */
    private static void rotate(double[] q, double rx, double ry, double rz) {
        double angle = Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (angle < 1e-12) {
            return;
        }
        double s = Math.sin(angle / 2) / angle;
        double bw = Math.cos(angle / 2), bx = rx * s, by = ry * s, bz = rz * s;
        double w = q[0], x = q[1], y = q[2], z = q[3];
        q[0] = w * bw - x * bx - y * by - z * bz;
        q[1] = w * bx + x * bw + y * bz - z * by;
        q[2] = w * by - x * bz + y * bw + z * bx;
        q[3] = w * bz + x * by - y * bx + z * bw;
        double n = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        for (int i = 0; i < 4; i++) {
            q[i] /= n;
        }
    }

    /**
     * Samples the device's gyroscope and accelerometer on a thread of its own and hands the events
     * to the registered listeners.
     */
    private static class DeviceSensorLooper implements SensorEventProvider, SensorEventListener {
        private final SensorManager mSensorManager;
        private final List<SensorEventListener> mListeners = new CopyOnWriteArrayList<>();
        private HandlerThread mThread;

        DeviceSensorLooper(SensorManager sensorManager) {
            mSensorManager = sensorManager;
        }

        @Override
        public synchronized void start() {
            if (mThread != null) {
                return;
            }
            mThread = new HandlerThread("HeadTracker");
            mThread.start();
            Handler handler = new Handler(mThread.getLooper());
            for (int type : new int[]{Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER}) {
                Sensor sensor = mSensorManager.getDefaultSensor(type);
                if (sensor != null) {
                    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST, handler);
                }
            }
        }

        @Override
        public synchronized void stop() {
            if (mThread == null) {
                return;
            }
            mSensorManager.unregisterListener(this);
            mThread.quitSafely();
            mThread = null;
        }

        @Override
        public void registerListener(SensorEventListener listener) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }

        @Override
        public void unregisterListener(SensorEventListener listener) {
            mListeners.remove(listener);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            for (SensorEventListener listener : mListeners) {
                listener.onSensorChanged(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            for (SensorEventListener listener : mListeners) {
                listener.onAccuracyChanged(sensor, accuracy);
            }
        }
    }
}
