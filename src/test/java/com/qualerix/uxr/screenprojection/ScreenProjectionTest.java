/*
 * Runs the screen projection service under Robolectric with real bound services and the JPEG
 * shadow. Unity's calls go through UsbTestSupport.unity. Attached glasses and the Wi-Fi state
 * decide start's answer, and a plain socket client reads the HTTP page and the multipart JPEG
 * stream the service serves on loopback. Each test begins with no app data, so the first start
 * creates it. tearDown stops projection and waits for the glass camera to close so that the next
 * test finds it free.
 */
package com.qualerix.uxr.screenprojection;

import static com.qualerix.uxr.MediaWorld.wifi;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.HID;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.VIDEO;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.attach;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.unity;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualerix.axr.phone.glasscamera.RKGlassCamera;
import com.qualerix.uxr.MediaWorld;
import com.qualerix.uxr.ShadowYuvImageJpeg;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImageJpeg.class)
public class ScreenProjectionTest {
    /**
     * Bytes of the default_screen.jpg asset. The stream serves them when no camera frames flow,
     * and stop puts them back into the queue.
     */
    private byte[] defaultScreen;
    private ScreenProjection projection;

    @Before
    public void setUp() throws IOException {
        // a fresh process: the projection's data is made on its first start
        ReflectionHelpers.setStaticField(ScreenProjection.class, "sAppData", null);
        MediaWorld.startUnity();
        projection = new ScreenProjection();
        // Runs the work that startUnity and the constructor posted to the main thread before any
        // test calls in.
        shadowOf(Looper.getMainLooper()).idle();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("default_screen.jpg")) {
            defaultScreen = in.readAllBytes();
        }
    }

    @After
    public void tearDown() {
        // Stops whatever is still projecting. The looper must then run so the unbind is handled
        // before the wait for the camera.
        unity("ScreenProjection.stopScreenProjection");
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !RKGlassCamera.getInstance().isCameraOpened());
        // Clears the property startUnity set, so other tests do not bind real services.
        System.clearProperty("robolectric.bindRealServices");
    }

    private static Object start(boolean needPreview) {
        // Arguments go as name/value pairs, all of them strings.
        return unity("ScreenProjection.startScreenProjection", "width", "640", "height", "512",
                "needPreview", String.valueOf(needPreview));
    }

    private static String startAndGetAddress(boolean needPreview) {
        attach("Qualerix Max Pro", 0x162E, true, HID, VIDEO);
        wifi(true);
        // Answers 2 for a fresh start with glasses attached and Wi-Fi up, as
        // startAnswersByDeviceWifiAndState shows.
        assertEquals(2, start(needPreview));
        // Projecting begins only after the service connects, so this waits instead of asserting at
        // once.
        waitFor(() -> Boolean.TRUE.equals(unity("ScreenProjection.isProjecting")));
        return (String) unity("ScreenProjection.getWifiIpPort");
    }

    @Test
    public void startAnswersByDeviceWifiAndState() {
        // Unity may ask for the Wi-Fi before any start
        wifi(true);
        assertEquals(true, unity("ScreenProjection.isWifiConnected"));
        ReflectionHelpers.setStaticField(ScreenProjection.class, "sAppData", null);
        // The address is the loopback that MediaWorld.wifi set, with port 8086.
        assertEquals("127.0.0.1:8086", unity("ScreenProjection.getWifiIpPort"));
        assertEquals(false, unity("ScreenProjection.isQualerixProduct"));
        // Without glasses start answers 0. After that it answers 3 with glasses but no Wi-Fi, 2
        // with both, and 1 once projecting.
        assertEquals(0, start(false));
        attach("Qualerix Max Pro", 0x162E, true, HID, VIDEO);
        assertEquals(true, unity("ScreenProjection.isQualerixProduct"));
        wifi(false);
        assertEquals(3, start(false));
        assertEquals(false, unity("ScreenProjection.isWifiConnected"));
        wifi(true);
        assertEquals(2, start(false));
        // projecting begins once the service connects
        assertEquals(false, unity("ScreenProjection.isProjecting"));
        // Idling lets the service connection's callback run, and that callback sets the projecting
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, unity("ScreenProjection.isProjecting"));
        assertEquals(1, start(false));
        assertEquals(true, unity("ScreenProjection.isWifiConnected"));
        assertEquals("127.0.0.1:8086", unity("ScreenProjection.getWifiIpPort"));
    }

    @Test
    public void clientGetsThePageThenTheDefaultScreenWhichStopPutsBack() throws Exception {
        String ipPort = startAndGetAddress(false);
        // The server answers an HTTP/1.0 request and closes the connection, so readAllBytes ends.
        try (Socket page = open(ipPort, "/")) {
            String text = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("HTTP/1.0 200") && text.contains("<img src=\"/stream\""));
        }
        try (Socket stream = open(ipPort, "/stream")) {
            // Without preview there are no camera frames, so the first part of the stream is the
            // default screen.
            assertArrayEquals(defaultScreen, nextFrame(stream.getInputStream()));
        }

        unity("ScreenProjection.stopScreenProjection");
        assertEquals(false, unity("ScreenProjection.isProjecting"));
        // After stop, the queue holds exactly one image, the default screen, ready for the next
        // client.
        assertEquals(1, ScreenProjection.getAppData().getImageQueue().size());
        assertArrayEquals(defaultScreen, ScreenProjection.getAppData().getImageQueue().peek());
        // unbound, the service ends and its server with it
        shadowOf(Looper.getMainLooper()).idle();
        // With the service ended nothing listens on the port, so connecting throws
        // ConnectException.
        try {
            open(ipPort, "/").close();
            fail("the server still listens");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void withPreviewClientGetsCameraFramesUntilStopClosesTheCamera() throws Exception {
        String ipPort = startAndGetAddress(true);
        // The reader thread adds frames while the test thread streams over the list, hence the
        // copy-on-write list.
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        Socket stream = open(ipPort, "/stream");
        // Reads frames until the socket closes or times out. The IOException ends both the loop
        // and the thread.
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    frames.add(nextFrame(stream.getInputStream()));
                }
            } catch (IOException end) {
            }
        });
        reader.start();
        // The default screen may come first, so this waits for any frame that differs, which is a
        // camera frame.
        waitFor(() -> frames.stream().anyMatch(f -> !Arrays.equals(f, defaultScreen)));
        byte[] camera = frames.stream().filter(f -> !Arrays.equals(f, defaultScreen)).findFirst().get();
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(camera));
        // The camera frame has the 640x512 size passed to start.
        assertEquals(640, image.getWidth());
        assertEquals(512, image.getHeight());

        unity("ScreenProjection.stopScreenProjection");
        waitFor(() -> !RKGlassCamera.getInstance().isCameraOpened());
        assertEquals(false, unity("ScreenProjection.isProjecting"));
        // the service is unbound and has closed the stream
        waitFor(() -> !reader.isAlive());
        stream.close();
    }

    @Test
    public void serviceEndingWhileProjectingStopsTheImageGenerator() throws Exception {
        startAndGetAddress(false);
        // The outer instance (this$0) of mLocalService is the service object itself. From it, the
        // chain of fields leads to the image generator's data thread.
        Object service = ReflectionHelpers.getField(ReflectionHelpers.getField(projection, "mLocalService"), "this$0");
        Thread generator = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(service, "mControlHandler"), "mImageGenerator"), "mDataThread");
        assertTrue(generator.isAlive());
        // the activity's binding ends without a stop, as when the activity goes away
        UnityPlayer.currentActivity.unbindService(projection.mServiceConnection);
        shadowOf(Looper.getMainLooper()).idle();
        // Allows the generator up to two seconds to end.
        generator.join(2000);
        assertFalse(generator.isAlive());
    }

    /** Sends a GET to the server, on this machine only. */
    private static Socket open(String ipPort, String path) throws IOException {
        String[] hostPort = ipPort.split(":");
        // Connects only to loopback, the address MediaWorld.wifi gave the phone.
        assertEquals("127.0.0.1", hostPort[0]);
        Socket socket = new Socket("127.0.0.1", Integer.parseInt(hostPort[1]));
        // A 10-second read timeout makes a stalled server fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        // An HTTP/1.0 request line followed by the empty line that ends the headers.
        socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    /** Reads the next JPEG part of the multipart stream. */
    private static byte[] nextFrame(InputStream in) throws IOException {
        // length stays -1 until a Content-Length header arrives, so blank lines before it are
        // skipped. The blank line after it ends the part's headers, and the frame bytes follow.
        int length = -1;
        for (String line = readLine(in); line != null; line = readLine(in)) {
            if (line.startsWith("Content-Length:")) {
                // 15 is the length of "Content-Length:", so the number starts right after it.
                length = Integer.parseInt(line.substring(15).trim());
            } else if (line.isEmpty() && length >= 0) {
                byte[] frame = new byte[length];
                // readFully loops until every byte has arrived. DataInputStream adds no buffer, so
                // nothing past this frame is consumed.
                new DataInputStream(in).readFully(frame);
                return frame;
            }
        }
        // The stream ended before a complete part arrived.
        throw new IOException("stream ended");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads one byte at a time so nothing past the line is consumed. Dropping CR lets both
        // CRLF and LF end a line.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // Returns null only when the stream ends with nothing read; a last line without a newline
        // is still returned.
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.US_ASCII);
    }
}
