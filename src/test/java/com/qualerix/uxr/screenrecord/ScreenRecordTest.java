/*
 * Runs screen recording under Robolectric with an H.264 encoder registered through
 * ShadowMediaCodec that copies each input frame to its output. Calls go through
 * UsbTestSupport.unity. The tests check start's answers, that an empty path records one .mp4 under
 * Pictures, and that camera frames reach the file as whole frames until stop. tearDown stops
 * recording and waits for the glass camera to close for the next test.
 */
package com.qualerix.uxr.screenrecord;

import static com.qualerix.uxr.usbdevice.UsbTestSupport.HID;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.VIDEO;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.attach;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.unity;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.qualerix.axr.phone.glasscamera.RKGlassCamera;
import com.qualerix.uxr.MediaWorld;
import com.qualerix.uxr.ShadowYuvImageJpeg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImageJpeg.class) // the projection tests' sandbox, which loads the same libraries
public class ScreenRecordTest {
    /**
     * One NV21 frame of 640x512: 327680 luma bytes plus half that again for chroma, 491520 bytes
     * in all.
     */
    private static final int FRAME = 640 * 512 * 3 / 2;

    @Before
    public void setUp() {
        // the platform's H.264 encoder: each frame comes out as one sample of its bytes
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME, FRAME,
                (ByteBuffer in, ByteBuffer out) -> out.put(in)));
        MediaWorld.startUnity();
        // The instance is not kept, because every call reaches it by name through unity(). Idling
        // then runs what the construction posted.
        new ScreenRecord();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        unity("ScreenRecord.stopScreenRecord");
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !RKGlassCamera.getInstance().isCameraOpened());
        System.clearProperty("robolectric.bindRealServices");
    }

    private static Object start(String path, boolean needPreview) {
        return unity("ScreenRecord.startScreenRecord", "width", "640", "height", "512", "path", path,
                "needPreview", String.valueOf(needPreview));
    }

    @Test
    public void startAnswersAndAnEmptyPathRecordsToPictures() {
        assertEquals(false, unity("ScreenRecord.isQualerixProduct"));
        // Answers 0 without glasses, 2 when recording starts, and 1 when it is already recording.
        assertEquals(0, start("", false));
        attach("Qualerix Max Pro", 0x162E, true, HID, VIDEO);
        assertEquals(true, unity("ScreenRecord.isQualerixProduct"));
        assertEquals(2, start("", false));
        assertEquals(1, start("", false));
        unity("ScreenRecord.stopScreenRecord");
        // The empty path put the recording in the Pictures folder of external storage, as exactly
        // one file.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".mp4"));
    }

    @Test
    public void withPreviewCameraFramesAreEncodedIntoTheFileUntilStop() throws InterruptedException {
        attach("Qualerix Max Pro", 0x162E, true, HID, VIDEO);
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clips/record.mp4");
        assertEquals(2, start(video.getPath(), true));
        // Waits for at least three frames' worth of bytes.
        waitFor(() -> video.length() >= 3 * FRAME);
        unity("ScreenRecord.stopScreenRecord");
        waitFor(() -> !RKGlassCamera.getInstance().isCameraOpened());
        long length = video.length();
        // Only whole frames reach the file: a length of 3 * 491520 passes, and any partial frame
        // would leave a remainder.
        assertEquals(0, length % FRAME);
        // the recording thread has ended: nothing more reaches the file
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // The length is unchanged after 100 ms and a main-looper idle.
        assertEquals(length, video.length());
    }
}
