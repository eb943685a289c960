/*
 * Reads the default-screen JPEG from assets once, caches the bytes and queues them on each call. A
 * failed read is logged and queues nothing. Because the cache is still null, the next call tries
 * the read again.
 */
package com.qualerix.uxr.screenprojection.data;

import android.content.Context;

import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.screenprojection.ScreenProjection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Puts the default screen (a JPEG shipped in assets) into the image queue, so clients see an
 * image before and after streaming.
 */
public class NotifyImageGenerator {
    private static final String DEFAULT_SCREEN = "default_screen.jpg";

    private final Context mContext;
    private byte[] mDefaultScreen;

    public NotifyImageGenerator(Context context) {
        mContext = context;
    }

    public void addDefaultScreen() {
        try {
            if (mDefaultScreen == null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = mContext.getAssets().open(DEFAULT_SCREEN)) {
                    byte[] buffer = new byte[4096];
                    int n;
                    // read returns -1 at the end; the > 0 test also stops on a zero-length read.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                mDefaultScreen = out.toByteArray();
            }
            // The queue's add drops the oldest frames when full, so this always lands. The same
            // cached array is queued every time.
            ScreenProjection.getAppData().getImageQueue().add(mDefaultScreen);
        } catch (Exception e) {
            LogX.e("addDefaultScreen: " + e);
        }
    }
}
