/*
 * Turns head orientation into one horizontal angle and passes it to every registered IMUListener.
 * with(context) stores a Builder in a static field, and build() checks for a game rotation vector
 * sensor to choose either the Orientation source or a HeadTracker fallback. The singleton copies
 * the Builder's choice when it is first created, so with(...).build() must run before any other
 * getInstance call. onResume starts the chosen source (Orientation callbacks, or a repeating pool
 * task) and onPause stops it. The listener list is shared between callers and the thread that
 * delivers readings.
 */
package com.qualerix.glass.imusdk.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.qualerix.glass.imusdk.core.config.AppConfig;
import com.qualerix.glass.imusdk.core.sensors.HeadTracker;
import com.qualerix.glass.imusdk.core.sensors.Orientation;
import com.qualerix.utils.ThreadPoolHelper;

import java.util.ArrayList;
import java.util.concurrent.Future;

public class IMUManager implements Orientation.Listener {
    private float[] mEulerAngles = new float[3];
    private Future mIntervalFuture;
    /**
     * Period passed to startScheduleTask for the fallback polling task.
     */
    private int mIntervalTime = 50;
    private HeadTracker mHeadTracker;
    /**
     * 当无法注册GameRotationVector传感器时，启动 HeadTracker
     */
    private HeadTransform mHeadTransform;
    private DIRECTION mDirection = DIRECTION.CENTER;
    private static Builder mBuilder;
    /**
     * Offset added to yaw in onOrientationChanged; with LEFT (340) and yaw 30, (340+30)%360 gives
     * 10.
     */
    private int currentCenterAngel = 360;
    /**
     * IMU类型
     * FOUR：使用Android系统自带的GameRotationVector传感器上报数据。
     * RAW_DATA：当无法注册系统的GameRotationVector传感器时，启用Imu单独数据的姿态融合算法 。
     * 当设备有时无法注册GameRotationVector传感器时，在IMUManager类中启用融合算法。
     */
    private int mIMUType;
    /**
     * 注册的监听列表
     */
    private ArrayList<IMUListener> mListenerList = new ArrayList<>();

    /**
     * Reads the static mBuilder, so with(...) must already have run; the values are copied once,
     * and later Builders never change this instance.
     */
    private IMUManager() {
        mHeadTracker = mBuilder.mHeadTracker;
        mHeadTransform = mBuilder.mHeadTransform;
        mIMUType = mBuilder.mIMUType;
    }

    public static IMUManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 创建IMUManager
     */
    public static Builder with(Context context) {
        // Each call replaces the static Builder; only the one present when the singleton is
        // created takes effect.
        mBuilder = new IMUManager.Builder().setContext(context);
        return mBuilder;
    }

    /**
     * IMU停止接入
     */
    public void onPause() {
        if (mIMUType == AppConfig.Imu.FOUR) {
            Orientation.getInstance().stopListening();
            Orientation.getInstance().removeListener(this);
        } else {
            mHeadTracker.stopTracking();
            // 停止定时器 (only this manager's task: the pool is shared)
            if (mIntervalFuture != null) {
                mIntervalFuture.cancel(true);
            }
        }
    }

    public void onResume() {
        onResume(DIRECTION.CENTER);
    }

    /**
     * IMU启动接入
     *
     * @param direction 参见 public enum DIRECTION
     */
    public void onResume(DIRECTION direction) {
        // The direction offset applies only to this path; the fallback branch ignores the
        // argument.
        if (mIMUType == AppConfig.Imu.FOUR) {
            Orientation.getInstance().addListener(this);
            Orientation.getInstance().startListening();
            this.mDirection = direction;
            switch (mDirection) {
                case LEFT:
                    currentCenterAngel = 340;//初始居左
                    break;
                case CENTER:
                    currentCenterAngel = 360;//初始居中
                    break;
                case RIGHT:
                    currentCenterAngel = 380;//初始居右
                    break;
            }
        } else {
            mHeadTracker.startTracking();
            // 启动定时器
            mIntervalFuture = ThreadPoolHelper.getInstance().startScheduleTask(new Runnable() {
                @Override
                public void run() {
                    mHeadTracker.getLastHeadView(mHeadTransform.getHeadView(), 0);
                    mHeadTransform.getEulerAngles(mEulerAngles, 0);
                    if (mListenerList != null) {
                        // Takes Euler index 1 in degrees and maps it into 0–360: -0.5 rad is
                        // -28.65°, and +360 then %360 gives 331.35.
                        float angel = (float) (360 + Math.toDegrees(mEulerAngles[1])) % 360;
                        // Runs on the timer's thread; holding the manager's lock keeps addListener
                        // and removeListener out until every listener has had this angle.
                        synchronized (IMUManager.this) {
                            for (int i = 0; i < mListenerList.size(); i++) {
                                if (mListenerList.get(i) != null) {
                                    mListenerList.get(i).onSensor(angel);
                                }
                            }
                        }
                    }
                }
            }, 0, mIntervalTime);
        }
    }

    /**
     * 注册IMU监听
     */
    public IMUManager setListener(IMUListener listener) {
        addListener(listener);
        return this;
    }

    /**
     * Compares by identity, so adding the same object twice keeps one entry; null entries are
     * skipped when readings are delivered.
     */
    public synchronized void addListener(IMUListener listener) {
        for (int i = 0; i < mListenerList.size(); i++) {
            if (mListenerList.get(i) == listener) {
                return;
            }
        }

        mListenerList.add(listener);
    }

    /**
     * 取消IMU监听
     */
    public synchronized void removeListener(IMUListener listener) {
        // Removes only the first identical entry; a listener that is not registered is ignored.
        for (int i = 0; i < mListenerList.size(); i++) {
            if (mListenerList.get(i) == listener) {
                mListenerList.remove(i);
                return;
            }
        }
    }
    public enum DIRECTION {
        LEFT,
        CENTER,
        RIGHT
    }

    @Override
    public void onOrientationChanged(float pitch, float roll, float yaw) {
        // With CENTER (360) and yaw -20 this gives 340; 380 wraps to the same result as 20.
        float angel = (currentCenterAngel + yaw) % 360;
        if (mListenerList != null) {
            for (int i = 0; i < mListenerList.size(); i++) {
                if (mListenerList.get(i) != null) {
                    mListenerList.get(i).onSensor(angel);
                }
            }
        }
    }

    /**
     * 配置参数Builder
     */
    public static class Builder {
        private Context context;
        private HeadTracker mHeadTracker;
        private HeadTransform mHeadTransform;
        private int mIMUType;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public void build() {
            // Whether a default game rotation vector sensor exists decides which source the
            // manager uses.
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (sensor != null) {
                mIMUType = AppConfig.Imu.FOUR;
                Orientation.getInstance().initialize(context);
            } else {
                // On the FOUR path mHeadTracker and mHeadTransform stay null; the manager's
                // fallback code only runs when the type is RAW_DATE.
                mIMUType = AppConfig.Imu.RAW_DATE;
                mHeadTracker = HeadTracker.createFromContext(context);
                mHeadTransform = new HeadTransform();
            }
            // Creates the singleton now so that it copies this Builder's fields; if it already
            // exists, its earlier values stay.
            IMUManager.getInstance();
        }
    }

    /**
     * The JVM initialises Holder on first access, so INSTANCE is built once and only when
     * getInstance is first called.
     */
    private static final class Holder {
        private static final IMUManager INSTANCE = new IMUManager();
    }
}
