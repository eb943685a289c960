/*
 * Feeds timed press and release reports for the glasses' keys and touch pad into the shared key
 * processor, and checks the click events that reach a recorder writing them as strings into
 * events. The main looper only moves when idle advances it, so every gap between reports is exact.
 * setUp sets a 300 ms click delay and a 500 ms long-click time.
 */
package com.qualerix.axr.phone.glassdevice.hw;

import static com.qualerix.axr.phone.glassdevice.GlassesTestHelper.keyRecorder;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RKKeyProcessorTest {
    private static final int POWER = RKGlassKeycode.GLASS_KEYCODE_POWER;
    private static final int BACK = RKGlassKeycode.GLASS_KEYCODE_BACK;
    /**
     * getInstance hands every test the same processor, so its timers and listener outlive a test
     * unless tearDown clears them.
     */
    private final RKKeyProcessor processor = RKKeyProcessor.getInstance();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        processor.init(config(300, 500), keyRecorder(events));
    }

    @After
    public void tearDown() {
        // Lets any delayed click still pending fire before the recorder is detached, so it cannot
        // land in the next test's list.
        idle(2000);
        processor.setRKKeyListener(null);
    }

    private static GlassConfig config(long clickDelay, long longClick) {
        return GlassConfig.GlassConfigBuilder.buildGlassConfig().withClickDelayTime(clickDelay)
                .withLongClickTime(longClick).build();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void key(int bits, boolean down, long thenMs) {
        processor.onKeyPress(bits, down);
        idle(thenMs);
    }

    @Test
    public void secondClickIsDoubleOnlyWithinTheClickDelay() {
        // Each release is followed 310 ms later by the next press, past the 300 ms delay, so the
        // first two clicks come out as power 1. The third release is followed by a press after 250
        // ms, which joins the two into power 2.
        key(POWER, true, 50);
        key(POWER, false, 310);
        key(POWER, true, 50);
        key(POWER, false, 310);
        key(POWER, true, 50);
        key(POWER, false, 250);
        key(POWER, true, 50);
        key(POWER, false, 400);
        assertEquals(Arrays.asList("power 1", "power 1", "power 2"), events);
    }

    @Test
    public void holdIsLongOnlyPastTheLongClickTimeAndGivesNoClickOnRelease() {
        // A 450 ms hold is under 500 ms and gives back 1. A 510 ms hold gives back 3 while still
        // held.
        key(BACK, true, 450);
        key(BACK, false, 400);
        key(BACK, true, 510);
        assertEquals(Arrays.asList("back 1", "back 3"), events);
        key(BACK, false, 400);
        assertEquals(Arrays.asList("back 1", "back 3"), events);
    }

    @Test
    public void timingFollowsTheGlassConfigAndEachKeyIsTimedApartWhileAnotherIsHeld() {
        processor.setGlassConfig(config(100, 1000));
        // With a 100 ms delay and a 1000 ms long-click time, a 600 ms hold is a plain click, let
        // out as power 1 within the next 150 ms.
        key(RKGlassKeycode.GLASS_KEYCODE_POWER_COMMON, true, 600);
        key(RKGlassKeycode.GLASS_KEYCODE_POWER_COMMON, false, 150);
        // as the glasses report it: the bits that changed, and whether any key is still held
        key(POWER, true, 10);
        key(BACK, true, 10);
        // Power changes while back is still down, so this is power's release: power 1 comes 100 ms
        // later, then back 1 after back's own release.
        key(POWER, true, 10);
        key(BACK, false, 150);
        assertEquals(Arrays.asList("power 1", "power 1", "back 1"), events);
    }

    @Test
    public void touchTapsClickLikeKeysAndSlidesPassStraightOn() {
        // Two taps join into touch 2, a lone tap waits out the delay as touch 1, a long press
        // gives touch 3 at once, and the slide arrives as slide back.
        processor.onTouchEvent(RKGlassTouchEvent.SHORT_PRESS, 0);
        processor.onTouchEvent(RKGlassTouchEvent.SHORT_PRESS, 0);
        idle(400);
        processor.onTouchEvent(RKGlassTouchEvent.SHORT_PRESS, 0);
        idle(400);
        processor.onTouchEvent(RKGlassTouchEvent.LONG_PRESS, 0);
        processor.onTouchEvent(RKGlassTouchEvent.BACKWARD_SLIDE, 80);
        idle(400);
        assertEquals(Arrays.asList("touch 2", "touch 1", "touch 3", "slide back"), events);
    }
}
