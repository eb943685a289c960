package com.qualerix.uxrvoice;

import static com.qualerix.glass.instruct.SpeechTestSupport.idle;
import static com.qualerix.glass.instruct.SpeechTestSupport.plays;
import static com.qualerix.glass.instruct.SpeechTestSupport.speak;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qualerix.glass.instruc.R;
import com.qualerix.glass.instruct.SpeechTestSupport;
import com.qualerix.unitycallbridge.UnityCallBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

/** The "RKVoice" service as Unity drives it through the bridge, with the speech service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechTestSupport.LoadingSoundPool.class)
public class VoiceControlFragmentTest {
    /**
     * Kept so a test can destroy the activity after start.
     */
    private ActivityController<Activity> controller;
    private Activity activity;

    private void start(String language) {
        SpeechTestSupport.startSpeechService(language);
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        // Set before the fragment is created, and the sent-message list is cleared, so
        // lastUnityMessage sees only this test's messages.
        UnityPlayer.currentActivity = activity;
        UnityPlayer.sentMessages.clear();
        new VoiceControlFragment();
        idle();
    }

    /** Sends RKVoice.method with name/value argument pairs; a callback goes to Unity's "Voice". */
    private static void call(String method, String callback, Object... nameValues) {
        JsonObject command = new JsonObject();
        command.addProperty("name", "RKVoice." + method);
        JsonArray args = new JsonArray();
        // Arguments come as name, value pairs, so an odd count would read past the end of the
        // array.
        for (int i = 0; i < nameValues.length; i += 2) {
            Map<String, Object> arg = new LinkedHashMap<>();
            arg.put("name", nameValues[i]);
            arg.put("value", nameValues[i + 1]);
            // Each argument is added as a JSON string holding its serialized object, not as a
            // nested object; "name", "next" becomes the string {"name":"name","value":"next"}.
            args.add(new Gson().toJson(arg));
        }
        command.add("args", args);
        // With a null callback the command carries no callback field, as for commit or a removal.
        if (callback != null) {
            JsonObject cb = new JsonObject();
            cb.addProperty("name", "Voice");
            cb.addProperty("method", callback);
            command.add("callback", cb);
        }
        UnityCallBridge.onUnityCall(command.toString());
        idle();
    }

    private static String lastUnityMessage() {
        int n = UnityPlayer.sentMessages.size();
        // Joins the parts of the newest message with commas, so an OnNext callback for "next"
        // reads "Voice,OnNext,next"; it is null when nothing was sent.
        return n == 0 ? null : String.join(",", UnityPlayer.sentMessages.get(n - 1));
    }

    @Test
    public void englishInstructionIsHeardAfterCommitAndPlaysThePrompt() {
        start("en");
        View tips = activity.findViewById(R.id.voice_instruction_tips);
        assertNotNull(tips);
        assertEquals(View.GONE, tips.findViewById(R.id.voice_tips_linear_lay).getVisibility());

        call("addNormalInstruct", "OnNext", "languageEnum", 1, "name", "next", "ignoreSoundEffect", false);
        // Added instructions stay unheard until commit sends them to the speech service.
        assertNull(speak("next"));
        call("commit", null);
        assertNotNull(speak("next"));
        assertEquals("Voice,OnNext,next", lastUnityMessage());
        assertEquals(1, plays());
        assertNull(speak("previous"));
    }

    @Test
    public void chineseInstructionsAreHeardByNameAndPinyin() {
        start("zh");
        // No pinyin is given here, yet "da kai" is heard below, so the pinyin is derived from the
        // name.
        call("addNormalInstruct", "OnOpen", "languageEnum", 0, "name", "打开", "ignoreSoundEffect", true);
        call("addInstructZH", "OnBack", "name", "返回", "pinyin", "fan hui", "ignoreSoundEffect", true);
        call("addNormalInstruct", "OnNext", "languageEnum", 1, "name", "next", "ignoreSoundEffect", true);
        // The numbers are spoken as Chinese numerals between prefix and suffix, and the callback
        // appends "-" and the number, so 第十二页 arrives as 第十二页-12.
        call("addNumberInstruct", "OnPage", "languageEnum", 0, "prefix", "第", "subfix", "页",
                "startNumber", 1, "endNumber", 12);
        call("commit", null);

        speak("da kai");
        assertEquals("Voice,OnOpen,打开", lastUnityMessage());
        speak("返回");
        assertEquals("Voice,OnBack,返回", lastUnityMessage());
        speak("第十二页");
        assertEquals("Voice,OnPage,第十二页-12", lastUnityMessage());
        // An English instruction is not heard while the service runs in Chinese.
        assertNull(speak("next"));
        assertEquals(1, plays()); // number instructions keep their prompt sound

        call("removeInstructZH", null, "name", "返回");
        call("commit", null);
        assertNull(speak("返回"));
    }

    @Test
    public void numberInstructionSendsTextAndNumber() {
        start("en");
        // Both ends of the range count: 0 to 3 are heard, and "page four" is not.
        call("addNumberInstruct", "OnPage", "languageEnum", 1, "prefix", "page", "startNumber", 0, "endNumber", 3);
        call("commit", null);
        speak("page three");
        assertEquals("Voice,OnPage,page three-3", lastUnityMessage());
        speak("page one");
        assertEquals("Voice,OnPage,page one-1", lastUnityMessage());
        assertNull(speak("page four"));
    }

    @Test
    public void removedAndClearedInstructionsAreNoLongerHeard() {
        start("en");
        call("addNormalInstruct", "OnNext", "languageEnum", 1, "name", "next", "ignoreSoundEffect", false);
        call("addNormalInstruct", "OnBack", "languageEnum", 1, "name", "back", "ignoreSoundEffect", false);
        call("addNumberInstruct", "OnPage", "languageEnum", 1, "prefix", "page", "startNumber", 1, "endNumber", 2);
        call("commit", null);

        // Removal takes effect at once, without a commit.
        call("removeInstruct", null, "languageEnum", 1, "name", "next");
        assertNull(speak("next"));
        call("setIgnoreSoundEffect", null, "isIgnore", true);
        speak("back");
        assertEquals("Voice,OnBack,back", lastUnityMessage());
        // With sound effects ignored, even an instruction registered with ignoreSoundEffect false
        // plays nothing.
        assertEquals(0, plays());

        // cleared in the app, still held by the service until the words are sent again
        call("clearNumberInstruct", null);
        UnityPlayer.sentMessages.clear();
        // The service still recognizes the phrase, but the app no longer forwards it to Unity.
        assertNotNull(speak("page one"));
        assertNull(lastUnityMessage());
        call("commit", null);
        assertNull(speak("page one"));

        call("clearAllInstruct", null);
        call("commit", null);
        assertNull(speak("back"));
    }

    @Test
    public void unityCallAfterTheScreenIsDestroyedDoesNothing() throws InterruptedException {
        start("en");
        controller.destroy();
        // Unity calls from its own thread, so the work is posted to the UI thread.
        Thread unity = new Thread(() -> UnityCallBridge.onUnityCall("{\"name\":\"RKVoice.commit\"}"));
        unity.start();
        unity.join();
        // Runs the work the Unity thread posted, once join has made sure it was posted.
        idle();
    }
}
