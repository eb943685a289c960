/*
 * Unity activity that connects the glass device, gives native code a full-screen surface and
 * forwards each vsync time from the glass together with the clock difference from GlassTimestamp.
 * onCreate initializes the glass before the superclass runs, which registers the sensor listener
 * and starts the poller, then adds the surface view once the Unity player's view can be read. The
 * vsync callback drops updates while the difference is still 0. The native methods come from the
 * library loaded in the static block.
 */
package com.qualerix.uxrunityplugin.atw;

import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.qualerix.axr.phone.glassdevice.RKGlassDevice;
import com.qualerix.axr.phone.glassdevice.callback.OnGlassDeviceConnectListener;
import com.qualerix.axr.phone.glassdevice.hw.GlassSensorListener;
import com.qualerix.logger.RKLogger;
import com.qualerix.uxrunityplugin.UXRActivity;

public class UXRATWActivity extends UXRActivity {

    public static native void nativeSetSurface(Surface surface);

    public static native void nativeVSYNC(long vsycTime, long deltaTime);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ignoreAir = true;
        initGlass();
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because it reads mUnityPlayer's view.
        initSurfaceView();
    }

    private void initSurfaceView() {
        SurfaceView surfaceView = new SurfaceView(this);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Surface surface = holder.getSurface();
                // Native code gets the surface each time it is created; size changes and
                // destruction are not passed on.
                UXRATWActivity.nativeSetSurface(surface);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        // The root view must be a FrameLayout or the cast throws; children are drawn in order, so
        // the surface view, added last, sits above the others and fills the parent.
        FrameLayout rootView = (FrameLayout) mUnityPlayer.getView();
        rootView.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RKGlassDevice.getInstance().deInit();
    }

    private void initGlass() {
        Log.e("ATW", "initGlass ");
        RKGlassDevice.getInstance().init(new OnGlassDeviceConnectListener() {
            @Override
            public void onGlassDeviceConnected(UsbDevice usbDevice) {
                Log.e("ATW", "onGlassDeviceConnected ");
            }

            @Override
            public void onGlassDeviceDisconnected() {
                // Shutting down the poller stops the deltas until the next start, even if the
                // glass connects again.
                GlassTimestamp.getInstance().stop();
            }
        });
        // The listener and poller start right after init, without waiting for the connect
        // callback.
        RKGlassDevice.getInstance().addGlassSensorListener(mGlassListener);
        GlassTimestamp.getInstance().start();
    }

    private GlassSensorListener mGlassListener = new GlassSensorListener() {
        @Override
        public void onPSensorUpdate(boolean efficient) {
            RKLogger.d("onPSensorUpdate status = " + efficient);
        }

        @Override
        public void onLSensorUpdate(int value) {

        }

        @Override
        public void OnAcceleroMeterEvent(long timestamp, float[] datas) {

        }

        @Override
        public void OnGameRotationVectorUpdate(long timestamp, float[] datas) {

        }

        @Override
        public void OnGyroscopEvnet(long timestamp, float[] datas) {

        }

        @Override
        public void OnMagnetFieldEvent(long timestamp, float[] datas) {

        }

        @Override
        public void OnRotationVectorUpdate(long timestamp, float[] datas) {

        }

        @Override
        public void OnVsyncTimeUpdate(long timestamp) {
            // A difference of 0 means no usable reading yet, so the vsync is not forwarded.
            long deltaTime = GlassTimestamp.getInstance().getGlassNanoTime();
            if (deltaTime == 0) {
                return;
            }

            Log.i("ATW", "OnVsyncTimeUpdate time = " + timestamp + "  deltaTime: " + deltaTime + "   vsync:" + (timestamp + deltaTime));

            // Native code receives the raw time and the difference separately; the log shows their
            // sum, e.g. 1000000 and 2500 log vsync 1002500.
            UXRATWActivity.nativeVSYNC(timestamp, deltaTime);
        }
    };

    static {
        // Runs when the class is first initialized, before any of its native methods can be
        // called.
        System.loadLibrary("GfxPluginCardboard");
    }
}
