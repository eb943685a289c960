/*
 * Drives the instruction SDK end to end under Robolectric. Entities are declared, phrases are
 * spoken through SpeechService.speak, and the tests check the action key that answers, the
 * callback types received, the tips text and size, the toast and the prompt sound count. An
 * InstructionActivity subclass and an InstructLifeManager on a plain activity are both covered.
 * Each answers only while resumed, and again after the speech service restarts.
 */
package com.qualerix.glass.instruct;

import static com.qualerix.glass.instruct.SpeechTestSupport.idle;
import static com.qualerix.glass.instruct.SpeechTestSupport.plays;
import static com.qualerix.glass.instruct.SpeechTestSupport.speak;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.qualerix.ai.audioai.SpeechService;
import com.qualerix.glass.instruc.R;
import com.qualerix.glass.instruct.Integrate.InstructionActivity;
import com.qualerix.glass.instruct.entity.EntityKey;
import com.qualerix.glass.instruct.entity.IInstructReceiver;
import com.qualerix.glass.instruct.entity.InstructConfig;
import com.qualerix.glass.instruct.entity.InstructEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The instruction SDK as a glass app uses it, with the speech service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeechTestSupport.LoadingSoundPool.class)
public class InstructionSdkTest {
    /**
     * Static because the callbacks built in entity() have no handle on the test instance. It
     * records each callback's type in arrival order, so assertions compare whole histories such as
     * "[next, help]".
     */
    static final List<String> received = new ArrayList<>();

    /**
     * Builds an instruction with one English key. showTips decides whether its name joins the tips
     * line, and the callback only appends the type it is given.
     */
    static InstructEntity entity(String name, boolean showTips) {
        return new InstructEntity().addEntityKey(new EntityKey(EntityKey.Language.en, name))
                .setShowTips(showTips).setCallback(new IInstructReceiver() {
                    @Override
                    public void onInstructReceive(Activity act, String type, InstructEntity instructEntity) {
                        received.add(type);
                    }
                });
    }

    /**
     * Robolectric builds this activity itself, so it stays public and static. It declares three
     * instructions under "player.Instruction" and leaves "help" out of the tips.
     */
    public static class PlayerActivity extends InstructionActivity {
        @Override
        public InstructConfig configInstruct() {
            return new InstructConfig().setActionKey("player.Instruction")
                    .addInstructEntity(entity("next", true))
                    .addInstructEntity(entity("back", true))
                    .addInstructEntity(entity("help", false));
        }

        @Override
        public boolean doReceiveCommand(String cmd) {
            // Returning true for "back" keeps that command from its entity callback, which the
            // unchanged received list after speak("back") confirms.
            return "back".equals(cmd);
        }
    }

    @Before
    public void setUp() {
        // received is static and outlives each test, so it is emptied here after the speech
        // provider and VoiceInstruction are set up.
        SpeechTestSupport.startSpeechService("en");
        VoiceInstruction.init(RuntimeEnvironment.getApplication());
        received.clear();
    }

    @Test
    public void instructionActivityShowsTipsAndReceivesItsInstructions() {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        PlayerActivity activity = controller.get();
        idle();
        TextView tips = activity.findViewById(R.id.voice_tips_instruct_tv);
        // Only entities with showTips true appear, joined by "/" in declaration order, so "help"
        // is absent.
        assertEquals("next/back", tips.getText().toString());
        // 24pt in a layout 1280pt wide
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // The size scales from a 1280-wide design: a 640-pixel-wide display gives 24 * 640 / 1280
        // = 12 pixels.
        assertEquals(24f * width / 1280, tips.getTextSize(), 0.01f);

        assertEquals("player.Instruction", speak("next"));
        assertEquals("[next]", received.toString());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(Gravity.BOTTOM, toast.getGravity());
        assertEquals("next", ((TextView) toast.getView().findViewById(R.id.tv_message)).getText().toString());
        // plays() first drains the SDK's worker loopers, so the single heard instruction's sound
        // has been counted.
        assertEquals(1, plays());

        speak("back"); // taken by doReceiveCommand
        assertEquals("[next]", received.toString());

        SpeechService.restart();
        idle();
        assertNotNull(speak("help"));
        assertEquals("[next, help]", received.toString());

        controller.pause();
        idle();
        assertNull(speak("next"));
    }

    @Test
    public void lifeManagerFollowsTheLifecycle() {
        // Only create() has run, so the manager is attached before start and sees every later
        // lifecycle step.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).create();
        FragmentActivity activity = controller.get();
        InstructLifeManager manager = new InstructLifeManager(activity, activity.getLifecycle(), null);
        manager.addInstructEntity(entity("next", true));
        controller.start();
        idle();
        // Started but not resumed: the tips view is already added, yet no instruction answers
        // speech.
        assertNull(speak("next"));
        assertNotNull(activity.findViewById(R.id.voice_instruction_tips));

        controller.resume();
        idle();
        // With no action key configured, the manager uses the activity's class name plus
        // ".Instruction".
        assertEquals(FragmentActivity.class.getName() + ".Instruction", speak("next"));
        assertEquals("[next]", received.toString());

        SpeechService.restart();
        idle();
        speak("next");
        assertEquals("[next, next]", received.toString());

        controller.pause();
        idle();
        assertNull(speak("next"));
    }
}
