/*
 * Exercises the utility classes under Robolectric: an AES round trip with a text key, the
 * Reflector and QuietReflector wrappers, ContextUtil and DefaultSPHelper on the running
 * application, and ThreadPoolHelper's periodic tasks across a shutdown.
 */
package com.qualerix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.qualerix.utils.exception.ReflectorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** The JVM's SHA1PRNG: Conscrypt's ignores the seed, so no key could be derived twice. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void aesRoundTripNeedsTheSameKey() {
        String secret = AESUtils.encrypt("glasses 42", "key-1");
        assertNotNull(secret);
        assertNotEquals("glasses 42", secret);
        assertEquals("glasses 42", AESUtils.decrypt(secret, "key-1"));
        // A wrong key fails the padding check and gives null, or at least not the text.
        assertNotEquals("glasses 42", AESUtils.decrypt(secret, "key-2"));
    }

    @Test
    public void reflectorCallsPrivateMembersAndWrapsFailures() throws Exception {
        StringBuilder target = new StringBuilder("abc");
        // Public members work too. call() returns the member's result, which the caller casts:
        // "abc".length() gives 3.
        assertEquals(3, (int) Reflector.with(target).method("length").call());
        // StringBuilder.reverse changes the target in place, so target itself now holds "cba".
        assertEquals("cba", Reflector.with(target).method("reverse").call().toString());
        try {
            // The lookup fails already at method(), before any call, and the NoSuchMethodException
            // is kept as the cause.
            Reflector.with(target).method("noSuchMethod");
            fail("a missing method must throw");
        } catch (ReflectorException expected) {
            assertTrue(expected.getCause() instanceof NoSuchMethodException);
        }
        try {
            // Loads the class by name; a missing class comes back wrapped, with
            // ClassNotFoundException as the cause.
            Reflector.on("com.qualerix.NoSuchClass");
            fail("a missing class must throw");
        } catch (ReflectorException expected) {
            assertTrue(expected.getCause() instanceof ClassNotFoundException);
        }
        // Unlike Reflector, QuietReflector gives null for a missing field instead of throwing.
        assertNull(QuietReflector.on(Object.class).field("noSuchField").get());
    }

    @Test
    public void contextUtilFindsTheRunningApplication() {
        Context context = ContextUtil.getApplicationContext();
        assertTrue(context instanceof Application);
        // Not just any Application: it is the very instance Robolectric created for this test.
        assertSame(RuntimeEnvironment.getApplication(), context);
        // The value is read back through PreferenceManager, which shows DefaultSPHelper writes to
        // the default shared preferences.
        DefaultSPHelper.getInstance().put("key_usb_sn", "SN1");
        assertEquals("SN1", PreferenceManager.getDefaultSharedPreferences(context).getString("key_usb_sn", null));
    }

    @Test
    public void periodicTasksRunAgainAfterAShutdown() throws Exception {
        // The second round checks that a start after shutDownScheduledTask schedules ticks again.
        for (int round = 0; round < 2; round++) {
            CountDownLatch ticks = new CountDownLatch(3);
            // Initial delay 0 and period 5; the latch opens after three ticks, and two seconds is
            // the limit.
            ThreadPoolHelper.getInstance().startScheduleTask(ticks::countDown, 0, 5);
            assertTrue(ticks.await(2, TimeUnit.SECONDS));
            ThreadPoolHelper.getInstance().shutDownScheduledTask();
        }
    }
}
