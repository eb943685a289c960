/*
 * Stand-in for the Unity engine's player (the engine itself is not rebuilt): a plain FrameLayout
 * that keeps the current activity, logs its lifecycle calls, and records each UnitySendMessage
 * so the Unity host runner and the tests can read what Unity would have received.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";
    public static Activity currentActivity;
    /** Every UnitySendMessage as {object, method, message}, in order. */
    public static final List<String[]> sentMessages = new ArrayList<>();
    /** Called for each message, for a runner that prints them as they come. */
    public static MessageListener messageListener;

    public interface MessageListener {
        void onMessage(String obj, String method, String msg);
    }

    private final Bundle settings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String obj, String method, String msg) {
        Log.i(TAG, "UnitySendMessage " + obj + "." + method + "(" + msg + ")");
        synchronized (sentMessages) {
            sentMessages.add(new String[]{obj, method, msg});
        }
        MessageListener listener = messageListener;
        if (listener != null) {
            listener.onMessage(obj, method, msg);
        }
    }

    public Bundle getSettings() {
        return settings;
    }

    public void init(int glesMode, boolean trueColor) {
        Log.i(TAG, "init gles " + glesMode);
    }

    public FrameLayout getView() {
        return this;
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void quit() {
        Log.i(TAG, "quit");
    }

    public void lowMemory() {
        Log.i(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration config) {
        Log.i(TAG, "configurationChanged");
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.i(TAG, "windowFocusChanged " + hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown " + keyCode);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyUp " + keyCode);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "onTouchEvent " + event.getActionMasked());
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        Log.i(TAG, "onGenericMotionEvent " + event.getActionMasked());
        return true;
    }
}
