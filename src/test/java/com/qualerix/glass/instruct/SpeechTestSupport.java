package com.qualerix.glass.instruct;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Looper;

import com.qualerix.ai.audioai.SpeechService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.concurrent.atomic.AtomicInteger;

/** Installs the speech service stand-in and counts the prompt sounds played. */
public final class SpeechTestSupport {
    private static final AtomicInteger PLAYS = new AtomicInteger();

    private SpeechTestSupport() {
    }

    public static void startSpeechService(String language) {
        Robolectric.setupContentProvider(SpeechService.class, SpeechService.AUTHORITY);
        SpeechService.setLanguage(language);
        PLAYS.set(0);
    }

    /** Delivers pending broadcasts and posted work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Speaks a phrase and delivers the result; returns the action key it went to. */
    public static String speak(String phrase) {
        String key = SpeechService.speak(phrase);
        idle();
        return key;
    }

    /** Prompt sounds played so far, after the instruction threads have run their work. */
    public static int plays() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("Instruction_SDK".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        return PLAYS.get();
    }

    /** Robolectric's SoundPool does not load from a file descriptor; this one does, as a device. */
    @Implements(SoundPool.class)
    public static class LoadingSoundPool extends ShadowSoundPool {
        private SoundPool.OnLoadCompleteListener loadListener;

        @Implementation
        @Override
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            loadListener = listener;
        }

        @Implementation
        protected int load(AssetFileDescriptor afd, int priority) {
            if (afd.getLength() <= 0) {
                return 0;
            }
            loadListener.onLoadComplete(null, 1, 0);
            return 1;
        }

        @Implementation
        protected int play(int soundId, float left, float right, int priority, int loop, float rate) {
            PLAYS.incrementAndGet();
            return 1;
        }
    }
}
