/*
 * Runs the glass camera singleton under Robolectric against a USB device that UsbTestSupport
 * attaches with HID and video interfaces. Each test attaches the device and initialises the
 * camera; the connect listener then opens the camera, and the test drives preview, camera
 * controls, still capture, recording, the texture and bridge wrappers, or a resolution change.
 * Every camera callback appends its name to one shared list, so a test can assert the exact order
 * of lifecycle events. waitFor polls for results produced on camera threads. tearDown
 * deinitialises the singleton and waits for it to close, because every test reuses the same
 * instance.
 */
package com.qualerix.axr.phone.glasscamera;

import static com.qualerix.uxr.usbdevice.UsbTestSupport.HID;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.VIDEO;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.attach;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.Surface;

import com.qualerix.axr.phone.glasscamera.callback.OnGlassCameraConnectListener;
import com.qualerix.axr.phone.glassdevice.RKUSBConnectManager;
import com.qualerix.axr.phone.glasscamera.unitybridge.UVCCameraBridge;
import com.qualerix.axr.phone.glasscamera.unitybridge.UVCCameraTexture;
import com.qualerix.uvc.usb.common.AbstractUVCCameraHandler;
import com.qualerix.uvc.usb.encoder.RecordParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class RKGlassCameraTest {
    /**
     * Camera threads write to this list while the test thread reads it, so it is a copy-on-write
     * list rather than a plain ArrayList.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * This is one process-wide instance, so state left open by one test would carry into the next
     * unless tearDown closes it.
     */
    private final RKGlassCamera camera = RKGlassCamera.getInstance();
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    /**
     * The device is attached before init so that init can find it and the connect listener can
     * open the camera. The wait is needed because opening completes asynchronously.
     */
    private void openCamera() {
        attach("Qualerix Air Pro+", 0x162E, true, HID, VIDEO);
        initCamera();
        waitFor(camera::isCameraOpened);
    }

    private void initCamera() {
        // The callback is installed before init so the onOpen that follows the connect is
        // recorded. The first test's exact event list depends on this order.
        camera.setCameraCallback(new RKGlassCamera.QualerixCameraCallback() {
            public void onOpen() { events.add("open"); }
            public void onClose() { events.add("close"); }
            public void onStartPreview() { events.add("startPreview"); }
            public void onStopPreview() { events.add("stopPreview"); }
            public void onStartRecording() { events.add("startRecording"); }
            public void onStopRecording() { events.add("stopRecording"); }
            public void onError(Exception e) { events.add("error"); }
        });
        // Opening from inside the connect callback makes "connect" always precede "open" in
        // events.
        camera.init(new OnGlassCameraConnectListener() {
            public void onGlassCameraConnected(UsbDevice device) {
                events.add("connect");
                camera.openCamera();
            }

            public void onGlassCameraDisconnected() {
                events.add("disconnect");
            }
        });
    }

    /**
     * The wait matters because closing is asynchronous. The next test's openCamera would otherwise
     * see the previous session still open.
     */
    @After
    public void tearDown() {
        camera.deInit();
        waitFor(() -> !camera.isCameraOpened());
    }

    @Test
    public void previewsWithoutASurfaceAndKeepsFocusZoomAndExposure() {
        openCamera();
        // Each frame callback keeps its byte array. Two arrays with different contents show that
        // callbacks are not handing out one unchanged buffer.
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        camera.addOnPreviewFrameListener((data, timestamp) -> frames.add(data));
        assertTrue(camera.startPreview(null, 1280, 720));
        waitFor(() -> frames.size() >= 2);
        // 1280 × 720 × 3 / 2 = 1,382,400 bytes: a 921,600-byte full-size plane plus two
        // quarter-size planes of 230,400 bytes each, which is a 4:2:0 layout.
        assertEquals(1280 * 720 * 3 / 2, frames.get(0).length);
        assertFalse(Arrays.equals(frames.get(0), frames.get(1)));
        assertEquals(1280, camera.getPreviewWidth());
        assertEquals(720, camera.getPreviewHeight());
        assertTrue(camera.getSupportedPreviewSizes().stream().anyMatch(s -> s.getWidth() == 1280 && s.getHeight() == 720));

        assertTrue(camera.setAutoFocus(false));
        assertFalse(camera.isAutoFocus());
        assertTrue(camera.setZoom(30));
        assertEquals(30, camera.getZoom());
        assertTrue(camera.setExposureMode(RKExposureMode.UVC_AUTO_EXPOSURE_MODE_MANUAL));
        assertEquals(RKExposureMode.UVC_AUTO_EXPOSURE_MODE_MANUAL, camera.getExposureMode());
        // This only checks ordering min ≤ default ≤ max. The set and get that follow then use min
        // + 1, so they need a range at least one step wide.
        assertTrue(camera.getExposureMin() <= camera.getExposureDef() && camera.getExposureDef() <= camera.getExposureMax());
        assertTrue(camera.setExposure(camera.getExposureMin() + 1));
        assertEquals(camera.getExposureMin() + 1, camera.getExposure());

        assertTrue(camera.stopPreview());
        waitFor(() -> events.contains("stopPreview"));
        // After the preview stops, the width falls back to -1 rather than keeping the last size.
        assertEquals(-1, camera.getPreviewWidth());
        assertTrue(camera.closeCamera());
        waitFor(() -> events.contains("close"));
        // The exact list shows that no error and no duplicate callback fired during the whole
        // session.
        assertEquals(List.of("connect", "open", "startPreview", "stopPreview", "close"), events);
        // a closed camera answers -1, false or nothing
        assertEquals(-1, camera.getZoom());
        // The no-argument startPreview returns false once the camera is closed.
        assertFalse(camera.startPreview());
        assertTrue(camera.getSupportedPreviewSizes().isEmpty());
    }

    @Test
    public void previewsToASurfaceAndCapturesAndRecords() throws IOException {
        openCamera();
        Surface surface = new Surface(new SurfaceTexture(1));
        // Unlike the first test, this one gives a real Surface, at 640×480.
        assertTrue(camera.startPreview(surface, 640, 480));
        // checkPreviewState is polled because startPreview returns before frames are flowing.
        waitFor(camera::checkPreviewState);
        File still = new File(dir, "still.jpg");
        List<String> results = new CopyOnWriteArrayList<>();
        // The listener receives the output path, so the wait below ends when this exact file is
        // reported.
        assertTrue(camera.takePicture(still.getPath(), results::add));
        waitFor(() -> results.contains(still.getPath()));
        // ImageIO decodes the saved file, which proves it is a readable image at the preview
        // width.
        assertEquals(640, ImageIO.read(still).getWidth());

        List<Integer> encoded = new CopyOnWriteArrayList<>();
        File video = new File(dir, "video.y4m");
        RecordParams params = new RecordParams();
        params.setRecordPath(video.getPath());
        assertTrue(camera.startRecord(params, new AbstractUVCCameraHandler.OnEncodeResultListener() {
            public void onEncodeResult(byte[] data, int offset, int length, long timestamp, int type) {
                encoded.add(length);
            }

            public void onRecordResult(String videoPath) {
                results.add(videoPath);
            }
        }));
        // The wait for two encoded frames ensures the recording has real content before it is
        // stopped.
        waitFor(() -> encoded.size() >= 2);
        assertTrue(camera.isRecording());
        assertTrue(camera.stopRecord());
        waitFor(() -> results.contains(video.getPath()));
        // Each encoded frame is one raw 4:2:0 frame: 640 × 480 × 3 / 2 = 460,800 bytes.
        assertEquals(640 * 480 * 3 / 2, (int) encoded.get(0));
        byte[] file = Files.readAllBytes(video.toPath());
        // The first 19 bytes must be the YUV4MPEG2 stream header with the preview width and
        // height.
        assertEquals("YUV4MPEG2 W640 H480", new String(file, 0, 19));
        // Two raw frames come to exactly 921,600 bytes, so a larger file holds the header plus at
        // least two full frames.
        assertTrue(file.length > 2 * 640 * 480 * 3 / 2);
        assertTrue(events.indexOf("startRecording") < events.indexOf("stopRecording"));
        surface.release();
    }

    @Test
    public void textureAndBridgeStartThePreviewIntoTheirSurfaceTexture() {
        // The texture creates its SurfaceTexture in init, before any camera exists, so preview can
        // start into it once the camera opens.
        UVCCameraTexture texture = new UVCCameraTexture();
        texture.init();
        assertNotNull(texture.getSurfaceTexture());
        openCamera();
        assertTrue(camera.startPreview(texture.getSurfaceTexture(), 1280, 720));
        waitFor(camera::checkPreviewState);
        // Robolectric's SurfaceTexture reports no frames; updating without one is safe
        texture.updateTexImage();
        assertFalse(texture.isFrameAvailable());
        // a frame arrives just before deInit; updating afterwards has nothing to update
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture.getSurfaceTexture())));
        // Running the main looper delivers the frame-available event that was just posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texture.isFrameAvailable());
        texture.deInit();
        // deInit releases and drops the SurfaceTexture. The updateTexImage call after it must
        // therefore cope with a null texture.
        assertNull(texture.getSurfaceTexture());
        texture.updateTexImage();
        camera.deInit();
        waitFor(() -> !camera.isCameraOpened());
        // with no other mode in use, the camera's deInit ends the USB manager too
        assertFalse(RKUSBConnectManager.getInstance().hasInit());

        UVCCameraBridge bridge = new UVCCameraBridge();
        // The bridge brings up its own camera session here, since the USB manager was shut down
        // just above.
        bridge.initByUnity(1920, 1080);
        waitFor(camera::checkPreviewState);
        // The preview runs 1280 wide even though the bridge was given 1920×1080.
        assertEquals(1280, camera.getPreviewWidth());
        bridge.updateTexImage();
        // deInitByUnity alone closes the camera, so the wait ends without tearDown's help.
        bridge.deInitByUnity();
        waitFor(() -> !camera.isCameraOpened());
    }

    @Test
    public void aNewResolutionKeepsThePreviewListenersAndCameraCallbacks() {
        openCamera();
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        camera.addOnPreviewFrameListener((data, timestamp) -> frames.add(data));
        // the camera's own view outlives a collection
        System.gc();
        // The resolution change goes through the helper rather than the camera. Listeners and
        // callbacks registered on the camera must therefore survive the handler being replaced.
        UVCCameraHelper.getInstance().updateResolution(640, 480);
        // the camera reopens on the new handler two seconds later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // A second "open" after the first shows that the camera really reopened, rather than still
        // reporting the original session.
        waitFor(() -> events.lastIndexOf("open") > events.indexOf("open") && camera.isCameraOpened());
        assertTrue(camera.startPreview(null, 640, 480));
        // Frames of 460,800 bytes (640 × 480 × 3 / 2) reach a listener added before the change.
        // This shows the listener list carried over to the new handler.
        waitFor(() -> !frames.isEmpty() && frames.get(frames.size() - 1).length == 640 * 480 * 3 / 2);
    }
}
