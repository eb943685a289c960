/*
 * Registers one receiver for screen-on, screen-off and user-present broadcasts in begin, and maps
 * each action to one callback on the current listener. Screen on and off are delivered only to
 * receivers registered at runtime, hence registerReceiver. unregisterListener detaches both the
 * receiver and the listener. It must follow begin, because unregistering a receiver that is not
 * registered throws.
 */
package com.qualerix.uxrunityplugin.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qualerix.unitycallbridge.log.LogX;

/**
 * Forwards the system's screen-on, screen-off and user-present broadcasts to one listener between
 * begin and unregisterListener.
 */
public class ScreenStatusListener {
    private Context mContext;
    private ScreenStateListener screenStateListener;
    private ScreenBroadcastReceiver receiver;

    public ScreenStatusListener(Context context) {
        mContext = context;
        receiver = new ScreenBroadcastReceiver();
    }

    public void begin(ScreenStateListener listener) {
        screenStateListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered without a handler, so onReceive runs on the main thread.
        mContext.registerReceiver(receiver, filter);
    }

    public void unregisterListener() {
        mContext.unregisterReceiver(receiver);
        screenStateListener = null;
    }

    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogX.i("onReceive = " + action);
            // Broadcasts that arrive while no listener is set are logged and dropped.
            if (screenStateListener == null) {
                return;
            }
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenStateListener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenStateListener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                screenStateListener.onUserPresent();
            }
        }
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }
}
