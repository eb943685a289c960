/*
 * Drives the ThirdCloud Unity service through UnityCallBridge the way Unity sends commands, and
 * reads each reply from the last message that UnityPlayer records. setUp gives UnityPlayer a fresh
 * Robolectric activity, empties the recorded messages and constructs a ThirdCloud before any
 * command is sent. The tests check three things: a token issued after init can be read back with
 * getUserInfo; the same token is refused after uninit; and calls made before init, or with bad
 * input, answer with an error.
 */
package com.qualerix.uxr.thirdcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.Gson;
import com.qualerix.mobile.thirdcloud.ThirdCloudManager;
import com.qualerix.unitycallbridge.UnityCallBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThirdCloudTest {

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared so that the size comparison in call only sees messages from the current test.
        UnityPlayer.sentMessages.clear();
        new ThirdCloud();
    }

    /** Sends a ThirdCloud command as Unity does and returns what its callback received, or null. */
    private String call(String method, String... namesAndValues) {
        StringBuilder args = new StringBuilder();
        // Arguments come as name/value pairs, so namesAndValues must have an even length. Each
        // pair becomes one JSON-encoded param, and the params are joined by commas.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            args.append(args.length() == 0 ? "" : ",")
                    .append(new Gson().toJson(UnityCallBridge.createParam(namesAndValues[i], namesAndValues[i + 1])));
        }
        // Comparing the count before and after the call shows whether the callback fired. For
        // example, 3 before and 3 after returns null, while 4 after returns element 2 (the
        // payload) of the fourth message.
        int before = UnityPlayer.sentMessages.size();
        // The callback method is "On" followed by the command, for example "OngetUserInfo".
        UnityCallBridge.onUnityCall("{\"name\":\"ThirdCloud." + method + "\",\"args\":[" + args
                + "],\"callback\":{\"name\":\"Cloud\",\"method\":\"On" + method + "\",\"param\":\"\"}}");
        return UnityPlayer.sentMessages.size() == before ? null
                : UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1)[2];
    }

    @Test
    public void signsInAndReadsTheUser() {
        call("init");
        call("testEnv", "isTest", "true");
        assertTrue(ThirdCloudManager.isTest);
        String reply = call("getThreeCloudToken", "key", "ann", "security", "s3cret");
        assertTrue(reply, reply.startsWith("success-"));
        // A reply has the form "success-<token>", so the token is everything after the prefix.
        String token = reply.substring("success-".length());
        assertEquals("success-{\"userName\":\"ann\"}", call("getUserInfo", "token", token));
        call("uninit");
        // After uninit, the token issued earlier no longer reads the user.
        assertTrue(call("getUserInfo", "token", token).startsWith("error-"));
    }

    @Test
    public void badInputsAndCallsBeforeInitAnswerErrors() {
        // Even valid credentials answer with an error before init.
        assertTrue(call("getThreeCloudToken", "key", "ann", "security", "s3cret").startsWith("error-"));
        call("init");
        // An empty security value is refused once the service is initialised.
        assertTrue(call("getThreeCloudToken", "key", "ann", "security", "").startsWith("error-"));
        // A token that was never issued is refused.
        assertTrue(call("getUserInfo", "token", "not-issued").startsWith("error-"));
        call("uninit");
    }
}
