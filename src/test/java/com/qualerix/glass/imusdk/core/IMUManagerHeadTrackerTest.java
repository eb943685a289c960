/*
 * Checks the head angle that IMUManager derives when only a gyroscope and an accelerometer exist,
 * and how listeners are told. Sensor events are pushed through the shadow sensor manager with
 * hand-set nanosecond timestamps. Angles reach the listeners off the test thread, so the tests
 * collect them in thread-safe containers and poll or wait on latches rather than reading them at
 * once. The manager is a singleton, so each test pauses it and removes its listeners at the end.
 */
package com.qualerix.glass.imusdk.core;

import static com.qualerix.glass.imusdk.core.ImuTestSupport.addSensor;
import static com.qualerix.glass.imusdk.core.ImuTestSupport.app;
import static com.qualerix.glass.imusdk.core.ImuTestSupport.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.qualerix.utils.ThreadPoolHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * IMUManager on a phone without a game rotation vector. IMUManager keeps the sensor choice of its
 * first build for the class loader's life, and Robolectric gives each graphics mode a sandbox of
 * its own, so this phone lives in the native-graphics sandbox (as in IMUWidgetsTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IMUManagerHeadTrackerTest {
    /**
     * Sensor timestamps are in nanoseconds, so this is one millisecond.
     */
    private static final long MS = 1_000_000L;

    /**
     * Polls for up to about two seconds (100 rounds of 20 ms) until the newest angle is within 0.5
     * of expected. It returns the newest angle even on timeout, so the caller's assert reports the
     * real value. It throws if no angle has arrived at all.
     */
    private float awaitAngle(List<Float> angles, float expected) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (!angles.isEmpty() && Math.abs(angles.get(angles.size() - 1) - expected) < 0.5f) {
                break;
            }
            Thread.sleep(20);
        }
        return angles.get(angles.size() - 1);
    }

    @Test
    public void headTrackerTurnsGyroscopeRatesIntoTheHeadAngle() throws InterruptedException {
        Sensor gyroscope = addSensor(Sensor.TYPE_GYROSCOPE);
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        IMUManager.with(app()).build();
        List<Float> angles = new CopyOnWriteArrayList<>();
        IMUListener listener = angles::add;
        IMUManager.getInstance().addListener(listener);
        IMUManager.getInstance().onResume();

        // Upright, then 30 degrees to the left over one second, then 60 to the right.
        send(accelerometer, 0, 0, SensorManager.GRAVITY_EARTH, 0);
        long t = MS;
        // 101 samples 10 ms apart span one second from the first to the last, so 30 degrees per
        // second about the y axis adds up to 30 degrees.
        for (int i = 0; i <= 100; i++, t += 10 * MS) {
            send(gyroscope, t, 0, (float) Math.toRadians(30), 0);
            send(accelerometer, t, 0, SensorManager.GRAVITY_EARTH, 0);
        }
        // A zero rate at the end timestamp closes the last interval, so no turn is carried past
        // it.
        send(gyroscope, t, 0, 0, 0);
        assertEquals(30, awaitAngle(angles, 30), 0.5);
        for (int i = 0; i <= 100; i++, t += 10 * MS) {
            // Another second at -60 degrees per second takes the angle from 30 to -30, which reads
            // as 330.
            send(gyroscope, t, 0, (float) Math.toRadians(-60), 0);
        }
        send(gyroscope, t, 0, 0, 0);
        assertEquals(330, awaitAngle(angles, 330), 0.5);

        // Another user's task on the shared pool outlives the pause.
        CountDownLatch otherTask = new CountDownLatch(1);
        // Scheduled on the pool the manager shares, this task must still run after onPause.
        ThreadPoolHelper.getInstance().startScheduleTask(otherTask::countDown, 100);
        IMUManager.getInstance().onPause();
        assertTrue(otherTask.await(1, TimeUnit.SECONDS));
        SensorManager sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // Pausing must unregister every sensor listener from the sensor manager.
        assertTrue(Shadows.shadowOf(sensorManager).getListeners().isEmpty());
        // The first sleep lets notifications already under way finish; the count must then stay
        // fixed for another 150 ms.
        Thread.sleep(150);
        int count = angles.size();
        Thread.sleep(150);
        assertEquals(count, angles.size());

        // Resuming tracks again, counting from where the head is now.
        IMUManager.getInstance().onResume();
        // After resuming, the head's current position is the new zero, so the next reading is 0
        // rather than 330.
        send(accelerometer, t, 0, SensorManager.GRAVITY_EARTH, 0);
        assertEquals(0, awaitAngle(angles, 0), 0.5);
        assertTrue(angles.size() > count);
        IMUManager.getInstance().onPause();
        IMUManager.getInstance().removeListener(listener);
    }

    @Test
    public void removingAListenerWhileTheTimerNotifiesSkipsNoOtherListener() throws InterruptedException {
        IMUManager.with(app()).build();
        AtomicInteger ticks = new AtomicInteger();
        AtomicInteger tickOfOthersFirstAngle = new AtomicInteger();
        CountDownLatch inSlowListener = new CountDownLatch(1);
        CountDownLatch removed = new CountDownLatch(1);
        IMUListener counter = angle -> ticks.incrementAndGet();
        IMUListener slow = angle -> {
            inSlowListener.countDown();
            try {
                removed.await(300, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        // compareAndSet from 0 keeps only the tick count seen at other's first angle.
        IMUListener other = angle -> tickOfOthersFirstAngle.compareAndSet(0, ticks.get());
        IMUManager.getInstance().addListener(counter);
        IMUManager.getInstance().addListener(slow);
        IMUManager.getInstance().addListener(other);
        IMUManager.getInstance().onResume();

        // The slow listener is removed on this thread while the timer is inside it.
        assertTrue(inSlowListener.await(2, TimeUnit.SECONDS));
        IMUManager.getInstance().removeListener(slow);
        removed.countDown();
        // Polls for up to about two seconds until other has heard an angle.
        for (int i = 0; i < 100 && tickOfOthersFirstAngle.get() == 0; i++) {
            Thread.sleep(20);
        }
        IMUManager.getInstance().onPause();
        IMUManager.getInstance().removeListener(counter);
        IMUManager.getInstance().removeListener(other);
        assertEquals(1, tickOfOthersFirstAngle.get());
    }
}
