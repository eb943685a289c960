/*
 * Runs image-generator start and stop requests on the looper it is given, so callers on other
 * threads only post a message code and the generator is always driven from the handler's thread.
 */
package com.qualerix.uxr.screenprojection.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.screenprojection.data.ImageGenerator;

final class ControlHandler extends Handler {
    private static final String TAG = "ControlHandler";

    public static final int HANDLER_START_STREAMING = 0;
    public static final int HANDLER_STOP_STREAMING = 1;

    /**
     * Created once in the constructor and reused, so every start and stop message acts on the same
     * generator.
     */
    private final ImageGenerator mImageGenerator;

    ControlHandler(Looper looper) {
        super(looper);

        mImageGenerator = new ImageGenerator();
    }

    private void startProjection() {
        LogX.i("startProjection");

        mImageGenerator.start();
    }

    private void stopProjection() {
        LogX.i("stopProjection");

        mImageGenerator.stop();
    }

    @Override
    public void handleMessage(Message msg) {
        // Message codes other than the two constants match no case and are ignored.
        switch (msg.what) {
            case HANDLER_START_STREAMING:
                startProjection();
                break;
            case HANDLER_STOP_STREAMING:
                stopProjection();
                break;
        }
    }

}
