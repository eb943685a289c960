/*
 * Exercises UXRUSBDeviceFragment, which Unity calls as "UXRUSBDevice.*", with glasses attached
 * through UsbTestSupport. startService creates Unity's activity and optionally attaches the
 * glasses. It then creates the fragment with a status callback that records each event as a
 * string. With glasses, it also re-registers UsbConnectHelper's receiver, broadcasts a granted USB
 * permission, and waits for the connect callback and display mode 3. The tests cover device info,
 * display modes, brightness limits, sensor data, proximity, unplugging, the black screen, the
 * glasses camera, and the answers given without glasses. tearDown resets the head state and
 * removes the fragment.
 */
package com.qualerix.uxr.usbdevice;

import static com.qualerix.uxr.usbdevice.UsbTestSupport.HID;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.attach;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.startUnityActivity;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.unity;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.usbManager;
import static com.qualerix.uxr.usbdevice.UsbTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Display;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualerix.axr.phone.glasscamera.RKGlassCamera;
import com.qualerix.glasssdk2.UsbConnectHelper;
import com.qualerix.glasssdk2.standin.GlassesStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UXRUSBDeviceFragmentTest {
    /**
     * Callbacks arrive from device threads while waitFor reads this list on the test thread, so a
     * copy-on-write list is used.
     */
    private final List<String> status = new CopyOnWriteArrayList<>();
    private Activity activity;
    private UXRUSBDeviceFragment fragment;
    /**
     * The attached device is kept so that the unplug test can remove the same device and send it
     * in the detach broadcast.
     */
    private UsbDevice glasses;

    /** Unity's activity with the service fragment, and the glasses plugged in when asked. */
    private void startService(boolean withGlasses) {
        // The boolean form attaches the plain product with a single HID interface; the camera test
        // calls the other overload with a video interface as well.
        startService(withGlasses ? "Qualerix Air" : null, HID);
    }

    private void startService(String product, int... interfaceClasses) {
        boolean withGlasses = product != null;
        activity = startUnityActivity();
        if (withGlasses) {
            glasses = attach(product, 0x162E, true, interfaceClasses);
        }
        fragment = new UXRUSBDeviceFragment();
        fragment.setUSBStatusCallback(new IUSBStatusCallback() {
            public void onUSBConnect() { status.add("connect"); }
            public void onUSBDisconnect() { status.add("disconnect"); }
            public void onPSensorUpdate(boolean isBinding) { status.add("proximity " + isBinding); }
        });
        // Idling runs the fragment's queued main-thread setup before the permission broadcast is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        if (withGlasses) {
            // the glasses' SDK asks again and the system answers yes; its receiver, registered once
            // per process, is registered again with this test's Robolectric
            IntentFilter filter = new IntentFilter(activity.getPackageName() + ".ACTION_USB_PERMISSION");
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            activity.registerReceiver(UsbConnectHelper.getInstance(activity), filter);
            activity.sendBroadcast(new Intent(activity.getPackageName() + ".ACTION_USB_PERMISSION")
                    .putExtra(UsbManager.EXTRA_DEVICE, glasses).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            // 3 is the display mode that setGlass3DMode yields in the first test.
            waitFor(() -> status.contains("connect") && (Integer) unity("UXRUSBDevice.getDisplayMode") == 3);
        }
    }

    @After
    public void tearDown() {
        // The head state lives outside this test, so it is put back to off for the next test.
        GlassesStandIn.putOnHead(false);
        // commitNow removes the fragment synchronously, and the idle that follows runs whatever
        // the removal posted.
        activity.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unityReadsAndSetsTheGlasses() throws Exception {
        startService(true);
        assertEquals(true, unity("UXRUSBDevice.isUSBConnect"));
        assertEquals("Qualerix Air", unity("UXRUSBDevice.getGlassName"));
        // The PID is the productId given to attach.
        assertEquals(0x162E, unity("UXRUSBDevice.getGlassPID"));
        // Only non-empty values are required, because the exact strings come from the glasses'
        // SDK.
        assertTrue(((String) unity("UXRUSBDevice.getGlassSN")).length() > 0);
        assertTrue(((String) unity("UXRUSBDevice.getGlassTypeId")).length() > 0);
        assertTrue(((String) unity("UXRUSBDevice.getGlassSeed")).length() > 0);

        unity("UXRUSBDevice.setGlass2DMode");
        // Mode changes are asynchronous: 2 follows setGlass2DMode and 3 follows setGlass3DMode.
        waitFor(() -> (Integer) unity("UXRUSBDevice.getDisplayMode") == 2);
        unity("UXRUSBDevice.setGlass3DMode");
        waitFor(() -> (Integer) unity("UXRUSBDevice.getDisplayMode") == 3);

        // brightness is kept within 10..100
        unity("UXRUSBDevice.setBrightness", "value", "150");
        assertEquals(100, unity("UXRUSBDevice.getBrightness"));
        unity("UXRUSBDevice.setBrightness", "value", "0");
        assertEquals(10, unity("UXRUSBDevice.getBrightness"));
        // A value inside the range is stored unchanged.
        unity("UXRUSBDevice.setBrightness", "value", "55");
        assertEquals(55, unity("UXRUSBDevice.getBrightness"));

        // The Documents folder is created first, because the path getOSTInfo returns lies inside
        // it and the test reads that file.
        new File(Environment.getExternalStorageDirectory(), "Documents").mkdirs();
        String path = (String) unity("UXRUSBDevice.getOSTInfo");
        assertTrue(path.endsWith("/Documents/device_AndroidGlass_calib.json"));
        assertTrue(new String(Files.readAllBytes(new File(path).toPath())).startsWith("{"));
    }

    @Test
    public void sensorEventsReachUnityAsTheFragmentsJson() throws InterruptedException {
        startService(true);
        unity("UXRUSBDevice.registerGlassSensorEvent");
        unity("UXRUSBDevice.registerGlassData");
        // Both registrations are needed: one sends the message to Unity, and the other fills the
        // cached accelerometer data.
        waitFor(() -> !UnityPlayer.sentMessages.isEmpty() && unity("UXRUSBDevice.getGlassAccData") != null);
        String[] message = UnityPlayer.sentMessages.get(0);
        assertEquals("Unity", message[0]);
        // The callback method is "On" plus the command name, as built by UsbTestSupport.unity.
        assertEquals("OnUXRUSBDevice.registerGlassData", message[1]);
        JsonObject data = JsonParser.parseString(message[2]).getAsJsonObject();
        // Rotation carries 5 values and gyro carries 3, both in the JSON and in the arrays that
        // the getters return.
        assertEquals(5, data.getAsJsonArray("mGlassRotationData").size());
        assertTrue(data.get("mGlassTimeStamp").getAsLong() > 0);
        assertEquals(5, ((float[]) unity("UXRUSBDevice.getGlassRotationData")).length);
        assertEquals(3, ((float[]) unity("UXRUSBDevice.getGlassGyroData")).length);
        assertTrue((Long) unity("UXRUSBDevice.getGlassTimeStamp") > 0);

        // the glasses send 100 events a second; after unregistering, at most one in flight arrives
        unity("UXRUSBDevice.unregisterGlassSensorEvent");
        // At 100 events a second, 200 ms would hold about 20 events, yet at most one more message
        // is allowed.
        int sent = UnityPlayer.sentMessages.size();
        Thread.sleep(200);
        assertTrue(UnityPlayer.sentMessages.size() <= sent + 1);
    }

    @Test
    public void proximityAndUnplugReachTheStatusCallback() {
        startService(true);
        unity("UXRUSBDevice.registerGlassSensorEvent");
        // putOnHead(true) must reach the callback as "proximity true", and false as "proximity
        // false".
        GlassesStandIn.putOnHead(true);
        waitFor(() -> status.contains("proximity true"));
        GlassesStandIn.putOnHead(false);
        waitFor(() -> status.contains("proximity false"));

        // The device is both removed from UsbManager and announced in the detach broadcast, as on
        // a real unplug.
        shadowOf(usbManager()).removeUsbDevice(glasses);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, glasses));
        waitFor(() -> status.contains("disconnect"));
        assertEquals(false, unity("UXRUSBDevice.isUSBConnect"));
    }

    @Test
    public void screenStatusShowsABlackScreenOnTheGlassesDisplay() {
        // The external display is added before the service starts, so the black screen has a
        // display to go to.
        int glassDisplay = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        startService(true);
        // isScreenOn "false" adds a fragment tagged "Black" on the glasses' display; the idle
        // commits it.
        unity("UXRUSBDevice.setScreenStatusByKeyOrVoice", "isScreenOn", "false");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment black = activity.getFragmentManager().findFragmentByTag("Black");
        assertEquals(glassDisplay, ((com.qualerix.dsdc.DSDCMainFragment) black).getDisplay().getDisplayId());
        // 0xFF000000 is opaque black.
        assertEquals(0xFF000000, ((ColorDrawable) black.getView().getBackground()).getColor());

        unity("UXRUSBDevice.setScreenStatusByKeyOrVoice", "isScreenOn", "true");
        shadowOf(Looper.getMainLooper()).idle();
        // isScreenOn "true" removes the fragment again.
        assertNull(activity.getFragmentManager().findFragmentByTag("Black"));
    }

    @Test
    public void initUSBCameraPreviewsTheGlassesCameraUntilReleased() {
        // CAMERA is granted up front, so initUSBCamera opens the camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startService("Qualerix Air Pro+", HID, UsbTestSupport.VIDEO);
        unity("UXRUSBDevice.initUSBCamera");
        waitFor(RKGlassCamera.getInstance()::checkPreviewState);
        // This product previews at a width of 1280.
        assertEquals(1280, RKGlassCamera.getInstance().getPreviewWidth());
        // a camera listener that stops listening on its first frame; the frames go on
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        UVCCameraPresenter.addUSBCameraListener(new UVCCameraPresenter.IUsbCameraListener() {
            public void onGlassCameraPermissionCanceled() { }
            public void onGlassCameraConnected(boolean connect, UsbDevice usbDevice) { }
            public void onData(byte[] data, int width, int height) {
                UVCCameraPresenter.removeUSBCameraListener(this);
                frames.add(data);
            }
        });
        waitFor(() -> frames.size() == 1);
        // A preview-frame listener added afterwards must still get frames, which shows the
        // listener removing itself during delivery did not stop them.
        RKGlassCamera.getInstance().addOnPreviewFrameListener((data, timestamp) -> frames.add(data));
        waitFor(() -> frames.size() >= 3);
        unity("UXRUSBDevice.releaseUSBCamera");
        waitFor(() -> !RKGlassCamera.getInstance().isCameraOpened());
        // Releasing the camera leaves the glasses connected.
        assertEquals(true, unity("UXRUSBDevice.isUSBConnect"));
    }

    @Test
    public void aConnectReportForGlassesGoneMeanwhileEndsTheWaitForTheirMode() throws InterruptedException {
        startService(false);
        // the connect is reported 200 ms after the glasses connect; unplugged in between, they
        // never switch to 3D
        Thread report = new Thread(() -> UVCDevicePresenter.mOnGlassDevConListener.onGlassDeviceConnected(null));
        report.setDaemon(true);
        report.start();
        // The join waits at most 5 seconds; a thread still alive after that means the wait for the
        // mode never ended.
        report.join(5000);
        assertFalse(report.isAlive());
        // The connect is still reported, exactly once.
        assertEquals(List.of("connect"), status);
    }

    @Test
    public void withoutGlassesEachAnswerIsEmpty() {
        startService(false);
        // Without glasses, numbers answer 0, the serial, OST path and rotation answer null, and
        // the name answers "UNKNOWN".
        assertEquals(false, unity("UXRUSBDevice.isUSBConnect"));
        assertEquals(0, unity("UXRUSBDevice.getBrightness"));
        assertEquals(0, unity("UXRUSBDevice.getDisplayMode"));
        assertNull(unity("UXRUSBDevice.getGlassSN"));
        assertEquals("UNKNOWN", unity("UXRUSBDevice.getGlassName"));
        assertEquals(0, unity("UXRUSBDevice.getGlassPID"));
        assertNull(unity("UXRUSBDevice.getOSTInfo"));
        assertNull(unity("UXRUSBDevice.getGlassRotationData"));
    }
}
