/*
 * Checks that the head angle follows a game rotation vector relative to the heading at resume,
 * stops while paused and stays in the range 0 to 360. look sets the sensor to face a heading, and
 * each event is expected to reach the listener before look returns, so last() can read the newest
 * angle at once.
 */
package com.qualerix.glass.imusdk.core;

import static com.qualerix.glass.imusdk.core.ImuTestSupport.addSensor;
import static com.qualerix.glass.imusdk.core.ImuTestSupport.app;
import static com.qualerix.glass.imusdk.core.ImuTestSupport.look;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** IMUManager on a phone with a game rotation vector (the head tracker's case: IMUManagerHeadTrackerTest). */
@RunWith(RobolectricTestRunner.class)
public class IMUManagerTest {
    private final List<Float> angles = new ArrayList<>();
    private final IMUListener listener = angles::add;
    private Sensor grv;

    @Before
    public void setUp() {
        // The sensor has to exist before build, which picks the sensor to use.
        grv = addSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        IMUManager.with(app()).build();
        IMUManager.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        // The manager is a singleton, so pausing and removing the listener keeps this test's
        // angles out of the next test.
        IMUManager.getInstance().onPause();
        IMUManager.getInstance().removeListener(listener);
    }

    private float last() {
        return angles.get(angles.size() - 1);
    }

    @Test
    public void headAngleFollowsTheGameRotationVectorUntilPaused() {
        IMUManager.getInstance().onResume();
        // The first heading after resume, 90, is zero. 120 is 30 degrees counter-clockwise from
        // it, and 60 is -30, which reads as 330.
        look(grv, 90);
        assertEquals(0, last(), 0.01);
        look(grv, 120);
        assertEquals(30, last(), 0.01);
        look(grv, 60);
        assertEquals(330, last(), 0.01);

        IMUManager.getInstance().onPause();
        int count = angles.size();
        look(grv, 100);
        assertEquals(count, angles.size());

        // Resuming counts again from where the head is now.
        IMUManager.getInstance().onResume();
        look(grv, 100);
        assertEquals(0, last(), 0.01);
        look(grv, 110);
        assertEquals(10, last(), 0.01);
    }

    @Test
    public void angleWrapsAroundWithinZeroTo360() {
        IMUManager.getInstance().onResume();
        // From 170 to -170 (that is 190) is +20, and from 170 to 150 is -20, which reads as 340.
        look(grv, 170);
        look(grv, -170);
        assertEquals(20, last(), 0.01);
        look(grv, 150);
        assertEquals(340, last(), 0.01);

        IMUManager.getInstance().onPause();
        // After a resume with LEFT, the first reading is 340, not 0. From -175, a turn to 175 is
        // 10 degrees clockwise, giving 330. A turn to -145 is 30 degrees counter-clockwise from
        // -175, giving 370, which wraps to 10.
        IMUManager.getInstance().onResume(IMUManager.DIRECTION.LEFT);
        look(grv, -175);
        assertEquals(340, last(), 0.01);
        look(grv, 175);
        assertEquals(330, last(), 0.01);
        look(grv, -145);
        assertEquals(10, last(), 0.01);
        for (float angle : angles) {
            assertTrue(angle >= 0 && angle < 360);
        }
    }
}
