/*
 * Lays out a 200x200 RockerView and feeds it touches placed by angle and distance from its centre.
 * One list records every direction event and action in arrival order, and a field holds the last
 * axis values. The tests check the eight 45-degree sectors, the boundary between two of them, and
 * how the knob is held at the rim and centred on release.
 */
package com.qualerix.uxr.mobile.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RockerViewTest {
    /**
     * Direction events and actions share one list, so the boundary assertion can check the order
     * in which they interleave.
     */
    private final List<Object> events = new ArrayList<>();
    private double[] axis;

    private RockerView rocker() {
        RockerView view = new RockerView(Robolectric.setupActivity(Activity.class));
        // A layout of 0..200 puts the centre at (100,100), the point touch() measures from.
        view.layout(0, 0, 200, 200);
        view.setKeyEventListener(new RockerView.RockerOnKeyListener() {
            @Override
            public void onEvent(RockerView.RockerEvent event) {
                events.add(event);
            }

            @Override
            public void onAxisEvent(double x, double y) {
                axis = new double[]{x, y};
            }
        });
        view.setActionEventListener(action -> events.add(action));
        return view;
    }

    private static void touch(RockerView view, int action, double degrees, double distance) {
        float x = (float) (100 + distance * Math.cos(Math.toRadians(degrees)));
        // Screen y grows downward, so the sine is subtracted to make 90 degrees point up.
        float y = (float) (100 - distance * Math.sin(Math.toRadians(degrees)));
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void eachFortyFiveDegreeSectorGivesItsDirection() {
        RockerView view = rocker();
        RockerView.RockerEvent[] expected = {RockerView.RockerEvent.RIGHT, RockerView.RockerEvent.RIGHT_UP,
                RockerView.RockerEvent.UP, RockerView.RockerEvent.LEFT_UP, RockerView.RockerEvent.LEFT,
                RockerView.RockerEvent.LEFT_DOWN, RockerView.RockerEvent.DOWN, RockerView.RockerEvent.RIGHT_DOWN};
        touch(view, MotionEvent.ACTION_DOWN, 0, 0);
        for (int i = 0; i < 8; i++) {
            events.clear();
            // One degree past each multiple of 45 keeps the point well inside sector i. The list's
            // last entry after the move is that sector's direction.
            touch(view, MotionEvent.ACTION_MOVE, i * 45 + 1, 50);
            assertEquals("sector " + i, expected[i], events.get(events.size() - 1));
        }
        // The edges between sectors sit at 22.5 degrees either side of each direction
        events.clear();
        // 20 degrees lies within 22.5 of right, while 25 lies past it. So each move reports
        // ACTION_MOVE followed by RIGHT, then RIGHT_UP.
        touch(view, MotionEvent.ACTION_MOVE, 20, 50);
        touch(view, MotionEvent.ACTION_MOVE, 25, 50);
        assertEquals(List.of(RockerView.RockerAction.ACTION_MOVE, RockerView.RockerEvent.RIGHT,
                RockerView.RockerAction.ACTION_MOVE, RockerView.RockerEvent.RIGHT_UP), events);
    }

    @Test
    public void knobStopsAtTheRimAndReleaseCentresIt() {
        RockerView view = rocker();
        // A distance of 500 lies far beyond the view. The knob is expected to stop at the rim, so
        // the axis reads x = cos 90 = 0 and y = 1, with up counted as positive.
        touch(view, MotionEvent.ACTION_DOWN, 90, 500);
        assertEquals(RockerView.RockerAction.ACTION_DOWN, events.get(0));
        assertEquals(0, axis[0], 0.02);
        assertEquals(1, axis[1], 0.02);
        touch(view, MotionEvent.ACTION_UP, 90, 500);
        // Release is expected to report NONE and to reset y to exactly 0.
        assertEquals(RockerView.RockerEvent.NONE, events.get(events.size() - 1));
        assertEquals(0, axis[1], 0.0);
    }
}
