/*
 * Registers an annotated test service with UnityCallBridge and sends it JSON commands the way
 * Unity would. It checks the value the dispatched method returns, the callback that ends up in
 * UnityPlayer's recorded messages, and the null result for unknown or malformed commands. A
 * command names its target as "Service.method" and carries args. Each arg is a JSON-encoded string
 * holding a name and a value, and that name matches the parameter's @UnityParam or @AndroidParam
 * name.
 */
package com.qualerix.unitycallbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.qualerix.unitycallbridge.Command.CallbackBean;
import com.qualerix.unitycallbridge.annotation.AndroidParam;
import com.qualerix.unitycallbridge.annotation.UnityMethod;
import com.qualerix.unitycallbridge.annotation.UnityParam;
import com.qualerix.unitycallbridge.annotation.UnityService;
import com.qualerix.unitycallbridge.base.IUnityService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityCallBridgeTest {

    @UnityService("TestService")
    public static class TestService implements IUnityService {
        /**
         * Registered under "TestService", so every command addresses these methods as
         * "TestService.<method>".
         */
        @UnityMethod("add")
        public int add(@UnityParam("a") int a, @UnityParam("b") int b) {
            return a + b;
        }

        /**
         * This annotation gives no name, yet the test reaches the method as "greet", the Java
         * method's own name.
         */
        @UnityMethod
        public String greet(@UnityParam("who") String who, CallbackBean callback) {
            callback.setParam("hello " + who);
            UnityCallBridge.notifyUnityCall(callback);
            return "sent";
        }

        @UnityMethod("half")
        public double half(@UnityParam("x") double x) {
            return x / 2;
        }

        @UnityMethod("describe")
        public String describe(@AndroidParam("source") Object source) {
            return "from " + source;
        }
    }

    @Before
    public void setUp() {
        // Runs before each test so the service is registered, and clears the recorded messages so
        // the count checked in callbackReachesUnitySendMessage starts at zero.
        UnityCallBridge.registerInstance(new TestService());
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void callsTheRegisteredMethodWithQuotedAndPlainArguments() {
        // "a" arrives as the quoted string "40" and "b" as the plain number 2. Both reach add as
        // ints, so the result is 40 + 2 = 42.
        Object result = UnityCallBridge.onUnityCall("{\"name\":\"TestService.add\",\"args\":["
                + "\"{\\\"name\\\":\\\"a\\\",\\\"value\\\":\\\"40\\\"}\","
                + "\"{\\\"name\\\":\\\"b\\\",\\\"value\\\":2}\"]}");
        assertEquals(42, result);
    }

    @Test
    public void callbackReachesUnitySendMessage() {
        // createParam builds the name/value pair, and Gson encodes it into the JSON string that
        // one args entry holds.
        String arg = new Gson().toJson(UnityCallBridge.createParam("who", "Ann"));
        Object result = UnityCallBridge.onUnityCall("{\"name\":\"TestService.greet\",\"args\":[" + arg + "],"
                + "\"callback\":{\"name\":\"Obj\",\"method\":\"OnGreet\",\"param\":\"\"}}");
        assertEquals("sent", result);
        // Each recorded message is an array of the target object name, the method and the message
        // text, read at indices 0, 1 and 2 below.
        assertEquals(1, UnityPlayer.sentMessages.size());
        String[] msg = UnityPlayer.sentMessages.get(0);
        assertEquals("Obj", msg[0]);
        assertEquals("OnGreet", msg[1]);
        assertEquals("hello Ann", msg[2]);
    }

    @Test
    public void aDoubleArgumentIsPassed() {
        // 2.5 / 2 = 1.25. The result comes back as a boxed Double, so the Object overload of
        // assertEquals compares it.
        assertEquals(1.25, UnityCallBridge.onUnityCall("{\"name\":\"TestService.half\",\"args\":["
                + "\"{\\\"name\\\":\\\"x\\\",\\\"value\\\":2.5}\"]}"));
    }

    @Test
    public void missingOrUnresolvedArgumentsArePassedAsNull() {
        assertEquals("from null", UnityCallBridge.onUnityCall("{\"name\":\"TestService.describe\",\"args\":["
                + "\"{\\\"name\\\":\\\"source\\\",\\\"value\\\":\\\"NoSuch.thing\\\"}\"]}"));
        // This command has no args at all, and the annotated parameter still receives null.
        assertEquals("from null", UnityCallBridge.onUnityCall("{\"name\":\"TestService.describe\"}"));
    }

    @Test
    public void unknownOrMalformedCommandsReturnNull() {
        // Covers an empty string, an unknown service, an unknown method on a known service, and a
        // name with no service part.
        assertNull(UnityCallBridge.onUnityCall(""));
        assertNull(UnityCallBridge.onUnityCall("{\"name\":\"NoSuch.add\",\"args\":[]}"));
        assertNull(UnityCallBridge.onUnityCall("{\"name\":\"TestService.nothing\",\"args\":[]}"));
        assertNull(UnityCallBridge.onUnityCall("{\"name\":\"add\",\"args\":[]}"));
    }

    @Test
    public void nothingIsSentWithoutNameOrMethod() {
        // A fresh CallbackBean carries no target object or method, so notifyUnityCall records
        // nothing.
        UnityCallBridge.notifyUnityCall(new CallbackBean());
        assertTrue(UnityPlayer.sentMessages.isEmpty());
    }
}
