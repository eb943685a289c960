/*
 * Runs a background thread that polls native code for raw NV21 video frames, compresses each one
 * to a quality-60 JPEG sized by ScreenProjection's static width and height, and appends the bytes
 * to the app data's image queue. start and stop share a lock and a running flag, so a repeated
 * call is logged and ignored. stop ends the loop by interrupting the thread. For each frame the
 * native buffer is checked, consumed and then recycled, in that order.
 */
package com.qualerix.uxr.screenprojection.data;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.screenprojection.ScreenProjection;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageGenerator {
    private static final String TAG = "ImageGenerator";
    /**
     * Holds the most recently started thread; stop interrupts it but does not clear the reference.
     */
    private Thread mDataThread;
    private final Object mLock = new Object();
    private final AtomicBoolean isThreadRunning = new AtomicBoolean();

    public void start() throws IllegalStateException {
        synchronized (mLock) {
            LogX.i("ImageGenerator start: " + Thread.currentThread().getName());
            if (isThreadRunning.get()) {
                LogX.e("ImageGenerator is already running");
                return;
            }
            isThreadRunning.set(true);
            mDataThread = new Thread("Data-Thread") {
                @Override
                public void run() {
                    try {
                        while (!Thread.interrupted()) {

                            if (haveVideoBuffer()) {
                                byte[] nv21ImageData = consumeVideoBuffer();

                                // Width and height are read again for every frame, so they must
                                // match the dimensions of the buffer that was just consumed.
                                YuvImage image = new YuvImage(nv21ImageData, ImageFormat.NV21,
                                        ScreenProjection.sWidth, ScreenProjection.sHeight, null);

                                java.io.ByteArrayOutputStream stream = new java.io.ByteArrayOutputStream();
                                image.compressToJpeg(new Rect(0, 0, ScreenProjection.sWidth,
                                        ScreenProjection.sHeight), 60, stream);
                                ScreenProjection.getAppData().getImageQueue().add(stream.toByteArray());

                                // Reached only if compression and enqueueing succeed; an exception
                                // before this point skips it and exits the loop through the outer
                                // catch.
                                recycleVideoBuffer();
                            }

                            try {
                                // Sleeps 20 ms after every pass, whether or not a frame arrived,
                                // which caps output at about 1000 / 20 = 50 frames per second.
                                sleep(20);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                // Restore the interrupt flag so the loop ends after stop()
                                interrupt();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            mDataThread.start();
        }
    }

    public void stop() throws IllegalStateException {
        synchronized (mLock) {
            LogX.i("ImageGenerator stop: " + Thread.currentThread().getName());
            if (!isThreadRunning.get()) {
                LogX.e("ImageGenerator is not running");
                return;
            }
            // The flag is cleared before the interrupt, so start can launch a new thread while the
            // old one is still finishing its current pass.
            isThreadRunning.set(false);
            if (mDataThread != null) {
                mDataThread.interrupt();
            }
        }
    }

    public static native boolean haveVideoBuffer();

    public static native byte[] consumeVideoBuffer();

    public static native int recycleVideoBuffer();
}
