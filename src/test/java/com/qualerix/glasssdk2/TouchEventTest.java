/*
 * Drives one shared TouchEvent through timed reports of finger status and position, and checks
 * which gesture, if any, each report returns. Every test walks the same object through several
 * gestures in a row, so the order of the reports matters.
 */
package com.qualerix.glasssdk2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TouchEventTest {
    private final TouchEvent touchEvent = new TouchEvent();

    /**
     * Status 1 stands for a finger on the pad and 0 for a lifted finger, as these tests use it;
     * both values are narrowed to byte the way UpdateStatus takes them.
     */
    private int report(long ms, int status, int position) {
        return touchEvent.UpdateStatus(ms, (byte) status, (byte) position);
    }

    @Test
    public void pressEndsShortOrLongByHowLongTheFingerStayed() {
        assertEquals(0, report(1000, 1, 100));
        assertEquals(0, report(1200, 1, 110));
        // Held from 1000 to 1499 (499 ms) this is a short press. Held from 2000 to 2500 (500 ms)
        // below, it is a long press, so the threshold falls between those two durations.
        assertEquals(TouchEvent.SHORT_PRESS, report(1499, 0, 110));
        assertEquals(0, report(2000, 1, 100));
        assertEquals(TouchEvent.LONG_PRESS, report(2500, 0, 100));
        // a report without a finger after the end is no new gesture
        assertEquals(0, report(2600, 0, 100));
    }

    @Test
    public void slideEndsWithItsDirectionAndLength() {
        report(0, 1, 40);
        report(10, 1, 200);
        assertEquals(TouchEvent.FORWARD_SLIDE, report(20, 0, 200));
        // Slide length is end minus start position: 200 - 40 = 160.
        assertEquals(160, touchEvent.GetSlideLen());
        report(100, 1, 230);
        report(110, 1, 20);
        assertEquals(TouchEvent.BACKWARD_SLIDE, report(120, 0, 20));
        // Backward slide from 230 down to 20 gives a length of 210.
        assertEquals(210, touchEvent.GetSlideLen());
        // a move shorter than a slide is a press
        report(200, 1, 50);
        report(210, 1, 69);
        // Moving from 50 to 69 is only 19, which is too short for a slide.
        assertEquals(TouchEvent.SHORT_PRESS, report(220, 0, 69));
    }
}
