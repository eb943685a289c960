/*
 * Tests UVCCameraControl against a USB device with HID and video interfaces attached through
 * UsbTestSupport, calling it as Unity would. Each IUVCCameraCallback event is recorded as a string
 * in events. startService builds Unity's activity, optionally grants the permissions, plugs in the
 * device, creates the control and idles the main looper. startPreview adds initCamera and then
 * polls until the control reports previewing. Assertions read RKGlassCamera's singleton and the
 * picture and video files written. tearDown deinitialises the camera and waits for it to close, so
 * the next test begins with a closed camera.
 */
package com.qualerix.uxr.usbdevice;

import static com.qualerix.uxr.usbdevice.UsbTestSupport.HID;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.VIDEO;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.attach;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.startUnityActivity;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.unity;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.qualerix.axr.phone.glasscamera.RKGlassCamera;
import com.qualerix.uxrunityplugin.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UVCCameraControlTest {
    /**
     * These are the permissions the denial test expects to see requested; their order matches the
     * results array built there.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * A thread-safe list is used because waitFor polls it on the test thread while device threads
     * may add events.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private UVCCameraControl control;

    private void startService(String product, boolean permissionsGranted) {
        activity = startUnityActivity();
        if (permissionsGranted) {
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        }
        // A null product leaves the phone's port empty.
        if (product != null) {
            attach(product, 0x162E, true, HID, VIDEO);
        }
        // the fragment adds itself to Unity's activity
        control = new UVCCameraControl();
        // Idling here lets the main-thread work queued by creating the control run before the
        // callback is set.
        shadowOf(Looper.getMainLooper()).idle();
        control.setUVCCameraCallback(new IUVCCameraCallback() {
            public void onOpen() { events.add("open"); }
            public void onClose() { events.add("close"); }
            public void onStartPreview() { events.add("startPreview"); }
            public void onStopPreview() { events.add("stopPreview"); }
            public void onStartRecording() { events.add("startRecording"); }
            public void onStopRecording() { events.add("stopRecording"); }
            public void onCaptureResult(String path) { events.add("capture " + path); }
            public void onRecordResult(String path) { events.add("record " + path); }
            public void onCameraConnect() { events.add("connect"); }
            public void onCameraDisconnect() { events.add("disconnect"); }
            public void onCameraPermissionDenied() { events.add("denied"); }
        });
    }

    private void startPreview(String product) {
        startService(product, true);
        // getInstance hands Unity the same object the test created.
        assertSame(control, unity("UVCCameraControl.getInstance"));
        // The requested size is 1280x720, but the device may preview at another size; the first
        // test reads back 640x512.
        unity("UVCCameraControl.initCamera", "previewWidth", "1280", "previewHeight", "720");
        // Preview starts asynchronously, so the test polls Unity's isPreviewing rather than
        // asserting at once.
        waitFor(() -> Boolean.TRUE.equals(unity("UVCCameraControl.isPreviewing")));
    }

    @After
    public void tearDown() {
        // control is null when startService never ran or when a test cleared it, and in that case
        // deInitCamera is skipped.
        if (control != null) {
            unity("UVCCameraControl.deInitCamera");
            waitFor(() -> !RKGlassCamera.getInstance().isCameraOpened());
        }
    }

    @Test
    public void initCameraOpensTheCameraAndPreviewsAtTheMaxProSize() {
        startPreview("Qualerix Max Pro");
        assertEquals(true, unity("UVCCameraControl.isCameraOpen"));
        // The control reports 640x512 here even though 1280x720 was requested.
        assertEquals(640, unity("UVCCameraControl.getPreviewWidth"));
        assertEquals(512, unity("UVCCameraControl.getPreviewHeight"));
        // The list must match exactly, which fixes both the order and the count of the first three
        // callbacks.
        assertEquals(List.of("connect", "open", "startPreview"), events);
        // the Max Pro's exposure preset, with auto focus off
        waitFor(() -> RKGlassCamera.getInstance().getExposure() == 40);
        assertEquals(2, RKGlassCamera.getInstance().getExposureMode());
        assertFalse(RKGlassCamera.getInstance().isAutoFocus());
    }

    @Test
    public void takePictureWritesTheFrameAtTheGivenPathOrInDcimCamera() throws IOException {
        startPreview("Qualerix Air Pro+");
        File picture = new File(activity.getCacheDir(), "shots/still.png");
        unity("UVCCameraControl.takePicture", "path", picture.getPath());
        // The capture callback reports the same path the caller passed in.
        waitFor(() -> events.contains("capture " + picture.getPath()));
        // On this product the picture has the full requested size of 1280x720.
        assertEquals(1280, ImageIO.read(picture).getWidth());
        assertEquals(720, ImageIO.read(picture).getHeight());

        // With an empty path, the picture goes to DCIM/Camera under a name the test cannot know,
        // so it only checks for a single .png file there.
        unity("UVCCameraControl.takePicture", "path", "");
        // The test waits for a second capture event, since the first one is already in the list.
        waitFor(() -> events.stream().filter(e -> e.startsWith("capture ")).count() == 2);
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        String[] written = dcim.list();
        assertEquals(1, written.length);
        assertTrue(written[0].endsWith(".png"));
    }

    @Test
    public void startAndStopRecordWriteAVideoFile() throws IOException {
        startPreview("Qualerix Max Pro");
        File video = new File(activity.getCacheDir(), "clip.y4m");
        unity("UVCCameraControl.startRecord", "path", video.getPath());
        // The test waits until the file grows past 640 * 512 * 3 = 983040 bytes, which shows
        // frames are being written, before it stops recording.
        waitFor(() -> events.contains("startRecording") && video.length() > 640 * 512 * 3);
        unity("UVCCameraControl.stopRecord");
        waitFor(() -> events.contains("record " + video.getPath()));
        // stopRecording must be reported before the record result carrying the path.
        assertTrue(events.indexOf("stopRecording") < events.indexOf("record " + video.getPath()));
        // The first 20 bytes hold the YUV4MPEG2 stream header, with the width and height the
        // camera used.
        String header = new String(Files.readAllBytes(video.toPath()), 0, 20);
        assertEquals("YUV4MPEG2 W640 H512 ", header);
    }

    @Test
    public void cameraDataReachesTheDataCallbackAndTheNativeBufferOnce() {
        startPreview("Qualerix Max Pro");
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        control.setUVCDataCallback((data, timestamp) -> frames.add(data));
        unity("UVCCameraControl.startGetCameraData");
        waitFor(() -> !frames.isEmpty());
        // Each frame is 640 * 512 * 3 / 2 = 491520 bytes.
        assertEquals(640 * 512 * 3 / 2, frames.get(0).length);

        // Transfer mode "1" makes the control start filling the static buffer that
        // haveDataInBuffer and readDataFromBuffer read.
        unity("UVCCameraControl.startTransferDataWithType", "dataType", "1");
        waitFor(UVCCameraControl::haveDataInBuffer);
        byte[] kept = UVCCameraControl.readDataFromBuffer();
        assertEquals(640 * 512 * 3 / 2, kept.length);
        // The frame kept in the buffer equals one of the frames already delivered to the data
        // callback.
        assertTrue(frames.stream().anyMatch(f -> java.util.Arrays.equals(f, kept)));
        // Stopping the transfer empties the buffer, so a later read returns null.
        unity("UVCCameraControl.stopTransferData");
        assertFalse(UVCCameraControl.haveDataInBuffer());
        assertNull(UVCCameraControl.readDataFromBuffer());

        unity("UVCCameraControl.stopGetCameraData");
    }

    @Test
    public void withoutACameraUnityGetsNullAndTheNotSupportedToast() {
        // No device is plugged in at start; the one attached afterwards has only a HID interface
        // and no video interface.
        startService(null, true);
        attach("Qualerix Air", 0x162E, true, HID);
        assertEquals(false, unity("UVCCameraControl.hasUsbCamera"));
        assertNull(unity("UVCCameraControl.getInstance"));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.not_support_camera), ShadowToast.getTextOfLatestToast());
        assertEquals(false, unity("UVCCameraControl.isPreviewing"));
        // Without a camera, the preview width is -1.
        assertEquals(-1, unity("UVCCameraControl.getPreviewWidth"));
        // Nulling control makes tearDown skip deInitCamera and the wait for the camera to close.
        control = null;
    }

    @Test
    public void deniedPermissionsEndInThePermissionDeniedCallback() {
        // The device is attached, but the permissions are not granted.
        startService("Qualerix Max Pro", false);
        unity("UVCCameraControl.initCamera", "previewWidth", "1280", "previewHeight", "720");
        // The control asks for permissions by starting an activity for result, so the test polls
        // for that request.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(PERMISSIONS, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The simulated answer grants CAMERA and WRITE_EXTERNAL_STORAGE but denies RECORD_AUDIO.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{
                        PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        // The only event is "denied": neither connect nor open fired.
        assertEquals(List.of("denied"), events);
        assertEquals(activity.getString(R.string.no_camera_permission), ShadowToast.getTextOfLatestToast());
        // A single denied permission is enough to leave the camera closed.
        assertFalse(RKGlassCamera.getInstance().isCameraOpened());
    }
}
