/*
 * Receives events from the glasses by polling the shared GlassSDK on a background thread and
 * passing each event through a GlassEventParse to the registered OnGlassEvent callbacks.
 * Initialization gets a native handle and starts the thread at once. Release stops the thread
 * first, then unregisters the listener and releases the SDK session. The thread registers for
 * events when it starts and unregisters when its loop ends, so events arrive only between
 * InitGlassEvent and Release.
 */
package com.qualerix.glasssdk2;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GlassEvent {
    private String TAG = "GLASS EVENT";
    private GlassSDK mGlassSDK;
    private long NativeHandle = 0;
    private EventThread mEventThread;
    private GlassStatusListener mListener = null;
    private GlassEventParse mGlassEventParse;
    private List<OnGlassEvent> mEventListenerList = null;


    private class EventThread extends Thread {
        /**
         * Volatile so that a false written by ThreadControl on another thread is seen by the
         * polling loop.
         */
        public volatile boolean Running;

        @Override
        public void run() {
            // Registration happens on the event thread itself, so the same thread unregisters it
            // after the loop ends.
            long handle = mGlassSDK.GlassRegisterEventWithSize(NativeHandle,0x800000C0,200);
            while (Running) {
                // Each wait returns after the given timeout, so Running is checked again
                // regularly. Arrays of length 0 or 1 are treated as no event and skipped.
                byte[] event = mGlassSDK.GlassWaitEvent(NativeHandle,handle,100);
                if(event.length > 1)
                    mGlassEventParse.EventParse(event);
            }
            mGlassSDK.GlassUnRegisterEvent(NativeHandle,handle);
        }
    }

    public GlassEvent(Context context) {
        InitGlassEvent(context);
    }

    @Deprecated
    public GlassEvent(Context context, UsbDevice device) {
        InitGlassEvent(context);
    }

    public GlassEvent(Context context, GlassStatusListener listener) {
        InitGlassEvent(context);
        mListener = listener;
        mGlassSDK.registerListener(mListener);
    }

    public GlassEvent(Context context, OnGlassEvent callback) {
        InitGlassEvent(context);
        // InitGlassEvent must run first because it creates the list and the parser. The thread is
        // already running, so events that arrive before this line reach no callback.
        mEventListenerList.add(callback);
        mGlassEventParse.add(callback);
    }

    public void InitGlassEvent(Context context) {
        Log.d(TAG, "create Glass Event");
        mGlassSDK = GlassSDK.getInstance(context);
        NativeHandle = mGlassSDK.GlassEventInit(this);
        mEventListenerList = new ArrayList<OnGlassEvent>();
        mGlassEventParse = new GlassEventParse();
        ThreadControl(true);
    }

    public void Release() {
        Log.d(TAG, "release Glass Event");
        // The thread is stopped before the listener and SDK session are released, so the loop is
        // no longer polling with the handle when GlassEventRelease runs.
        ThreadControl(false);
        mGlassSDK.unRegisterListener(mListener);
        mGlassSDK.GlassEventRelease(this);
    }

    public void onPause() {
        Log.d(TAG, "GlassEvent onPause");
        mGlassSDK.onPause(this);
    }

    public void onResume() {
        Log.d(TAG, "GlassEvent onResume");
        mGlassSDK.onResume(this);
    }

    //set this callback to get the event from glasses
    public void SetOnGlassEvent(OnGlassEvent value) {
        mEventListenerList.add(value);
        mGlassEventParse.add(value);
    }

    //remove a callback set by SetOnGlassEvent
    public void RemoveOnGlassEvent(OnGlassEvent value) {
        mEventListenerList.remove(value);
        mGlassEventParse.remove(value);
    }

    /**
     * Synchronized so that two calls cannot both start a thread. Asking to start while running, or
     * to stop while stopped, only logs.
     */
    private synchronized void ThreadControl(boolean status) {
        Log.d(TAG, "Set Thread: " + status);
        if (status && mEventThread == null) {
            mEventThread = new EventThread();
            mEventThread.Running = true;
            mEventThread.setPriority(Thread.MAX_PRIORITY);
            mEventThread.start();
        } else if (!status && mEventThread != null) {
            try {
                mEventThread.Running = false;
                // Waits at most 1000 ms. The reference is cleared even if the thread is still
                // inside a wait, and a later start creates a new thread. If the join is
                // interrupted, the exception is logged and the reference is kept.
                mEventThread.join(1000);
                mEventThread = null;
            } catch (Exception e) {
                Log.d(TAG, "Thread wait: " + e.toString());
            }
        } else {
            Log.d(TAG, "Thread status: " + status);
        }
    }
}
