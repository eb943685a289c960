/*
 * Drives the glasses singleton and the USB connection manager under Robolectric. GlassesTestHelper
 * attaches the glasses to the shadow UsbManager, answers permission requests with the broadcasts
 * the system would send, and advances the main looper. GlassesStandIn lets tests press keys, touch
 * the pad, put the glasses on and read the last report sent to them. setUp points the
 * application-holding singletons at this test's application and drops old instances. tearDown
 * clears the camera and voice flags on the shared SDK config before deinitialising, so each test
 * starts unconnected. Callbacks are recorded as strings in a thread-safe list, and await polls
 * that list while running the looper.
 */
package com.qualerix.axr.phone.glassdevice;

import static com.qualerix.axr.phone.glassdevice.GlassesTestHelper.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.qualerix.axr.phone.glassdevice.callback.OnGlassConnectListener;
import com.qualerix.axr.phone.glassdevice.callback.OnGlassDeviceConnectListener;
import com.qualerix.axr.phone.glassdevice.hw.GlassConfig;
import com.qualerix.axr.phone.glassdevice.hw.GlassInfo;
import com.qualerix.axr.phone.glassdevice.hw.GlassKeyEvent;
import com.qualerix.axr.phone.glassdevice.hw.GlassSensorListener;
import com.qualerix.axr.phone.glassdevice.hw.RKGlassKeycode;
import com.qualerix.axr.phone.glassdevice.hw.listener.RKKeyListener;
import com.qualerix.axr.phone.glassdevice.toast.ExternalToast;
import com.qualerix.axr.phone.glassdevice.util.RKDeviceUtil;
import com.qualerix.glasssdk2.GlassControl;
import com.qualerix.glasssdk2.standin.GlassesStandIn;
import com.qualerix.uxr.usbdevice.UsbTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RKGlassDeviceTest {
    /**
     * This name is searched for and read from the glasses' storage in the OST test.
     */
    private static final String CALIB = "device_AndroidGlass_calib.json";
    private final RKGlassDevice glasses = RKGlassDevice.getInstance();
    /**
     * The glasses' event thread and the main looper write to this list while the test thread reads
     * it, so it is a copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Without this reset, singletons from an earlier test would keep an old application and
        // connection state.
        start();
    }

    @After
    public void tearDown() {
        // The config is a singleton. Leaving these flags set would make later tests ask for camera
        // or voice devices they never attach.
        RKGlassSDKConfig.getInstance().setCameraModeUsed(false).setVoiceModeUsed(false);
        stop();
    }

    @Test
    public void connectFillsGlassInfoAndDetachReportsDisconnection() throws Exception {
        // connect attaches without permission, inits, allows both the device and SDK requests, and
        // idles 250 ms. That idle covers the 10 ms and 200 ms reporting delays.
        UsbDevice device = connect(new OnGlassDeviceConnectListener() {
            @Override
            public void onGlassDeviceConnected(UsbDevice glassDevice) {
                events.add("connected " + glassDevice.getProductName());
            }

            @Override
            public void onGlassDeviceDisconnected() {
                events.add("disconnected");
            }
        });
        // Exactly one connect report arrives, carrying the product name from the attached USB
        // device.
        assertEquals(Arrays.asList("connected Qualerix Air"), events);
        GlassInfo info = glasses.getGlassInfo();
        // The serial number read through the connection matches the one the USB device was built
        // with.
        assertEquals(SERIAL, info.getSn());
        assertEquals("QXAIR01", info.getTypeId());
        assertEquals("9f3c2a71", info.getSeed());
        assertTrue(glasses.checkDeviceConnected());

        detach(device);
        assertEquals(Arrays.asList("connected Qualerix Air", "disconnected"), events);
        assertFalse(glasses.checkDeviceConnected());
        // The GlassInfo object is still returned after unplugging, but its fields are cleared.
        assertNull(glasses.getGlassInfo().getSn());
    }

    @Test
    public void deInitRightAfterConnectingLeavesTheListenerUntold() throws Exception {
        UsbDevice device = attach(false);
        glasses.init(new OnGlassDeviceConnectListener() {
            @Override
            public void onGlassDeviceConnected(UsbDevice glassDevice) {
                events.add("connected");
            }

            @Override
            public void onGlassDeviceDisconnected() {
                events.add("disconnected");
            }
        });
        // the connection is reported 200 ms after the user allows the glasses
        allow(device, devicePermissionRequest());
        glasses.deInit();
        idle(250);
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void unplugWaitsForACallInProgress() throws Exception {
        UsbDevice device = connect(null);
        // The private lock is read by reflection so another thread can hold it the way an ongoing
        // call does.
        Field field = RKGlassDevice.class.getDeclaredField("sync");
        field.setAccessible(true);
        Object sync = field.get(glasses);
        CountDownLatch inside = new CountDownLatch(1);
        String[] version = new String[1];
        // another thread is inside a call, past its connected check, when the glasses are unplugged
        Thread caller = new Thread(() -> {
            synchronized (sync) {
                inside.countDown();
                SystemClock.sleep(300);
                version[0] = glasses.getFirmwareVersion();
            }
        });
        caller.start();
        // detach starts only once the caller is inside, so it always overlaps the held lock.
        inside.await();
        detach(device);
        caller.join();
        // "1.4" means the firmware call still had a live connection, so the unplug was handled
        // only after the lock was released.
        assertEquals("1.4", version[0]);
        assertFalse(glasses.checkDeviceConnected());
    }

    @Test
    public void deInitEndsTheUsbManagersThread() throws Exception {
        // Threads are matched by the manager's class name. Taking a snapshot first excludes
        // threads left over from earlier tests.
        Set<Thread> before = usbManagerThreads();
        attach(true);
        // Two init and deInit cycles check that no cycle leaves its thread running, not just the
        // first.
        glasses.init(null);
        glasses.deInit();
        glasses.init(null);
        glasses.deInit();
        for (Thread thread : usbManagerThreads()) {
            if (!before.contains(thread)) {
                // Each new thread gets up to one second to end.
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void glassesAllowedWhileTheCameraIsAllowedConnectBoth() throws Exception {
        // Both modes are on, and only the camera already has permission.
        RKGlassSDKConfig.getInstance().setDeviceModeUsed(true).setCameraModeUsed(true);
        UsbDevice device = attach(false);
        UsbTestSupport.attach(RKDeviceUtil.PRODUCT_QUALERIX_CAMERA_HEADER, 0x0F01, true, UsbTestSupport.VIDEO);
        // The manager is initialised directly, without RKGlassDevice, so only its own callbacks
        // are observed.
        RKUSBConnectManager.getInstance().init();
        RKUSBConnectManager.getInstance().addGlassConnectCallback(connectRecorder());
        allow(device, devicePermissionRequest());
        idle(1000);
        awaitEvents(2);
        // Allowing the glasses alone brings both devices up: the glasses first, then the camera
        // that was already allowed.
        assertEquals(Arrays.asList("glasses Qualerix Air", "camera " + RKDeviceUtil.PRODUCT_QUALERIX_CAMERA_HEADER), events);
    }

    @Test
    public void cameraAllowedWhileTheGlassesAreAllowedConnectsBoth() throws Exception {
        RKGlassSDKConfig.getInstance().setCameraModeUsed(true);
        attach(true);
        // This is the reverse of the test above: the glasses are allowed and the camera is not.
        UsbDevice camera = UsbTestSupport.attach(RKDeviceUtil.PRODUCT_QUALERIX_CAMERA_HEADER, 0x0F01, false, UsbTestSupport.VIDEO);
        RKUSBConnectManager.getInstance().init();
        // the glasses are started while the camera's dialog is open
        RKGlassSDKConfig.getInstance().setDeviceModeUsed(true);
        RKUSBConnectManager.getInstance().addGlassConnectCallback(connectRecorder());
        allow(camera, cameraPermissionRequest());
        idle(1000);
        awaitEvents(2);
        // Allowing the camera reports it first, and then the glasses that were already allowed.
        assertEquals(Arrays.asList("camera " + RKDeviceUtil.PRODUCT_QUALERIX_CAMERA_HEADER, "glasses Qualerix Air"), events);
    }

    @Test
    public void cameraPermissionIsAskedWhenTheGlassesAreAlreadyAllowed() throws Exception {
        // Adds a 3840dp-wide display, wide enough for the permission toast, as the narrow-display
        // test below shows.
        ShadowDisplayManager.addDisplay("w3840dp-h1080dp");
        RKGlassSDKConfig.getInstance().setCameraModeUsed(true);
        attach(true);
        UsbTestSupport.attach(RKDeviceUtil.PRODUCT_QUALERIX_CAMERA_HEADER, 0x0F01, false, UsbTestSupport.VIDEO);
        glasses.init(null);
        // The glasses need no dialog here, so the single toast belongs to the camera's permission
        // request.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void voiceModeHearsTheGlassesUnplugged() throws Exception {
        // Only voice mode is on. The manager must still watch the glasses and report them gone on
        // detach.
        RKGlassSDKConfig.getInstance().setVoiceModeUsed(true);
        UsbDevice device = attach(true);
        RKUSBConnectManager.getInstance().init();
        RKUSBConnectManager.getInstance().addGlassConnectCallback(connectRecorder());
        detach(device);
        assertEquals(Arrays.asList("glasses gone"), events);
    }

    @Test
    public void controlCallsReachTheGlasses() throws Exception {
        connect(null);
        // Each display mode set is read back, which checks that the setter and getter agree for
        // both modes.
        assertTrue(glasses.setDisplayMode(RKGlassDevice.GlassDisplayMode.MODE_2D));
        assertEquals(RKGlassDevice.GlassDisplayMode.MODE_2D, glasses.getDisplayMode());
        assertTrue(glasses.setDisplayMode(RKGlassDevice.GlassDisplayMode.MODE_3D));
        assertEquals(RKGlassDevice.GlassDisplayMode.MODE_3D, glasses.getDisplayMode());

        // The one-argument setBrightness sets both indices, so getBrightness(2) also reads 4.
        assertTrue(glasses.setBrightness(4));
        assertEquals(4, glasses.getBrightness());
        assertEquals(4, glasses.getBrightness(2));
        // The two-argument form sets each index separately: index 1 gets 2 and index 2 gets 5.
        assertTrue(glasses.setBrightness(2, 5));
        assertEquals(2, glasses.getBrightness(1));
        assertEquals(5, glasses.getBrightness(2));

        assertEquals("1.4", glasses.getFirmwareVersion());
        assertEquals("A2.1", glasses.getHardwareVersion());
        assertEquals("Qualerix Air", glasses.getProductName());
        // These ids are the vendor and product ids the helper built the USB device with.
        assertEquals(0x04D2, glasses.getVendorId());
        assertEquals(0x162E, glasses.getProductId());
        long[] first = glasses.glassGetTimeNano();
        long[] second = glasses.glassGetTimeNano();
        assertEquals(2, first.length);
        // Two calls in a row must give strictly larger values in both elements.
        assertTrue(second[0] > first[0] && second[1] > first[1]);

        // The touch is at 0.5 and 0.25 of the pad. These map to 1024 and 512 in the report, the
        // same factor of 2048 on both axes.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0.5f, 0.25f, 0);
        assertTrue(glasses.injectMotionEvent(touch));
        byte[] report = GlassesStandIn.lastReport();
        // touch report 4, tip down, contact 0, x 1024 and y 512 little-endian, one contact
        assertArrayEquals(new byte[]{4, 1, 0, 0, 4, 0, 2}, Arrays.copyOf(report, 7));
        assertEquals(1, report[43]);

        // in RAW mode the glasses send their sensors, but no rotation vectors
        assertTrue(glasses.switchIMUMode(GlassControl.ImuMode.RAW, 200));
        Map<String, float[]> values = listenToSensors();
        // The first wait lets samples start arriving. Clearing and waiting again makes the check
        // below cover only samples sent after the RAW switch.
        await(() -> values.containsKey("acc"));
        values.clear();
        await(() -> values.containsKey("acc"));
        assertFalse(values.containsKey("rotation") || values.containsKey("game"));
    }

    @Test
    public void sensorListenerGetsWhatTheGlassesSend() throws Exception {
        connect(null);
        // The display is put in 3D mode before the sensor listener is set.
        glasses.setDisplayMode(RKGlassDevice.GlassDisplayMode.MODE_3D);
        Map<String, float[]> values = listenToSensors();
        // Being on the head is what makes the worn callback fire, so all seven keys can appear.
        GlassesStandIn.putOnHead(true);
        await(() -> values.keySet().containsAll(Arrays.asList("rotation", "game", "acc", "gyro", "mag", "vsync", "worn")));
        // The rotation vector has five values and the game rotation vector four.
        assertEquals(5, values.get("rotation").length);
        assertEquals(4, values.get("game").length);
        assertEquals(9.81f, values.get("acc")[1], 0.001f);
        assertEquals(0.5f, values.get("gyro")[1], 0.001f);
        assertEquals(-40f, values.get("mag")[1], 0.001f);
        assertTrue(values.get("vsync")[0] > 0);
        GlassesStandIn.putOnHead(false);
        // Taking the glasses off removes "worn" through onPSensorUpdate(false).
        await(() -> !values.containsKey("worn"));
    }

    @Test
    public void keysAndTouchPadReachTheKeyListener() throws Exception {
        connect(null);
        glasses.setRkKeyListener(keyRecorder(events));
        int power = RKGlassKeycode.GLASS_KEYCODE_POWER;
        int back = RKGlassKeycode.GLASS_KEYCODE_BACK;
        GlassesStandIn.pressKey(power);
        GlassesStandIn.releaseKey(power);
        // A single press and release is reported as "power 1".
        awaitEvents(1);
        GlassesStandIn.pressKey(power);
        GlassesStandIn.releaseKey(power);
        GlassesStandIn.pressKey(power);
        GlassesStandIn.releaseKey(power);
        // Two quick press-and-release pairs are reported together as one "power 2", not as two
        // "power 1" events.
        awaitEvents(2);
        GlassesStandIn.pressKey(power);
        // The third event arrives while the key is still down, before the release below.
        awaitEvents(3);
        GlassesStandIn.releaseKey(power);
        GlassesStandIn.pressKey(back);
        GlassesStandIn.releaseKey(back);
        awaitEvents(4);
        GlassesStandIn.touch(100);
        GlassesStandIn.releaseTouch();
        // A touch at 100 that is released without moving is reported as "touch 1".
        awaitEvents(5);
        GlassesStandIn.touch(40);
        GlassesStandIn.touch(120);
        GlassesStandIn.releaseTouch();
        // Moving from 40 to 120 is reported as a forward slide.
        awaitEvents(6);
        GlassesStandIn.touch(200);
        GlassesStandIn.touch(90);
        GlassesStandIn.releaseTouch();
        // Moving from 200 to 90 is reported as a backward slide.
        awaitEvents(7);
        assertEquals(Arrays.asList("power 1", "power 2", "power 3", "back 1", "touch 1", "slide forward", "slide back"), events);

        // a processor of the app's own gets the raw presses instead
        events.clear();
        // Replacing the key processor sends raw presses and gestures to the app's own object
        // instead of the built-in processor.
        glasses.setRKKeyProcessor(new GlassKeyEvent() {
            @Override
            public void init(GlassConfig glassConfig, RKKeyListener keyListener) {
            }

            @Override
            public void setRKKeyListener(RKKeyListener keyListener) {
            }

            @Override
            public void setGlassConfig(GlassConfig glassConfig) {
            }

            @Override
            public void onKeyPress(int keycode, boolean down) {
                events.add(keycode + " " + down);
            }

            @Override
            public void onTouchEvent(int gesture, int distance) {
                events.add("gesture " + gesture + " " + distance);
            }

            @Override
            public void onTouchPress(int status) {
            }
        });
        GlassesStandIn.pressKey(back);
        GlassesStandIn.releaseKey(back);
        GlassesStandIn.touch(10);
        GlassesStandIn.touch(60);
        GlassesStandIn.releaseTouch();
        awaitEvents(3);
        // The back key arrives as keycode 16, once down and once up. The touch from 10 to 60
        // arrives as gesture 4 with distance 60 − 10 = 50.
        assertEquals(Arrays.asList("16 true", "16 false", "gesture 4 50"), events);
    }

    @Test
    public void ostFilesAreSearchedListedReadWrittenAndDeleted() throws Exception {
        connect(null);
        assertTrue(glasses.glassOSTSearchFile(CALIB));
        // Later counts are compared with this baseline, since the glasses already hold files such
        // as the calibration file.
        int count = glasses.glassOSTListFileCount();
        File calib = new File(app().getCacheDir(), CALIB);
        // The glasses' file to read is chosen by the local path's file name, and its contents are
        // written to that local path.
        assertTrue(glasses.glassOSTReadFile(calib.getPath()));
        assertTrue(new String(Files.readAllBytes(calib.toPath()), StandardCharsets.UTF_8).contains("\"ipd\""));

        File notes = new File(app().getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "left eye high".getBytes(StandardCharsets.UTF_8));
        // Writing uploads the local file under its own name, which adds one file to the list.
        assertTrue(glasses.glassOSTWriteFile(notes.getPath()));
        assertEquals(count + 1, glasses.glassOSTListFileCount());
        assertTrue(Arrays.asList(glasses.glassOSTListFileName()).contains("notes.txt"));
        assertTrue(notes.delete());
        // The local copy was deleted just above, so getting the text back proves it came from the
        // glasses.
        assertTrue(glasses.glassOSTReadFile(notes.getPath()));
        assertEquals("left eye high", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8));

        assertTrue(glasses.glassOSTDelFile("notes.txt"));
        assertFalse(glasses.glassOSTSearchFile("notes.txt"));
        // A name the glasses do not hold makes the read return false.
        assertFalse(glasses.glassOSTReadFile(notes.getPath() + ".copy"));
        assertEquals(count, glasses.glassOSTListFileCount());
    }

    @Test
    public void permissionToastShowsOnTheGlassesWhileTheDialogIsOpen() throws Exception {
        // A 3840dp-wide second display makes the permission toast appear on the glasses.
        ShadowDisplayManager.addDisplay("w3840dp-h1080dp");
        UsbDevice device = attach(false);
        glasses.init(null);
        assertEquals(1, ShadowToast.shownToastCount());
        Toast toast = ExternalToast.externalToast;
        String text = app().getString(R.string.toast_permission_external);
        // The same text appears in both the left and right views of the toast layout.
        assertEquals(text, ((TextView) toast.getView().findViewById(R.id.tv_toast_left)).getText().toString());
        assertEquals(text, ((TextView) toast.getView().findViewById(R.id.tv_toast_right)).getText().toString());
        allow(device, devicePermissionRequest());
        // Allowing the permission closes the dialog and cancels the toast.
        assertTrue(shadowOf(toast).isCancelled());
    }

    @Test
    public void permissionToastHiddenTwiceFromAnotherThread() throws Exception {
        ShadowDisplayManager.addDisplay("w3840dp-h1080dp");
        attach(false);
        glasses.init(null);
        Toast toast = ExternalToast.externalToast;
        // hideToast is called twice from a thread that is not the main thread. The second call
        // must not fail once the toast is already hidden.
        Thread hider = new Thread(() -> {
            ExternalToast.hideToast();
            ExternalToast.hideToast();
        });
        hider.start();
        hider.join();
        // The looper is run before checking, so any work handed to the main thread finishes first.
        idle(0);
        assertTrue(shadowOf(toast).isCancelled());
    }

    @Test
    public void noPermissionToastOnANarrowSecondDisplay() throws Exception {
        // A 1920dp-wide second display gets no toast, unlike the 3840dp case above.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        attach(false);
        glasses.init(null);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private void awaitEvents(int size) throws InterruptedException {
        // The glasses' event thread delivers keys and connections, so this waits with await rather
        // than idling once.
        await(() -> events.size() >= size);
    }

    private static Set<Thread> usbManagerThreads() {
        // The thread is matched by its name, which the manager sets to its own class name.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals(RKUSBConnectManager.class.getName()))
                .collect(Collectors.toSet());
    }

    /** Adds each connection RKUSBConnectManager reports to events, as "glasses <product>" or "camera gone". */
    private OnGlassConnectListener connectRecorder() {
        // Each callback records its kind plus the product name, or "gone", so tests can assert
        // order across glasses and camera.
        return new OnGlassConnectListener() {
            @Override
            public void onGlassConnected(UsbDevice usbDevice) {
                events.add("glasses " + usbDevice.getProductName());
            }

            @Override
            public void onGlassDisconnected() {
                events.add("glasses gone");
            }

            @Override
            public void onGlassCameraConnected(UsbDevice usbDevice) {
                events.add("camera " + usbDevice.getProductName());
            }

            @Override
            public void onGlassCameraDisConnected() {
                events.add("camera gone");
            }
        };
    }

    /** Keeps the last values of each sensor callback; "worn" while the glasses are on the head. */
    private Map<String, float[]> listenToSensors() {
        // Sensor callbacks arrive on the glasses' event thread, hence the concurrent map. Only the
        // latest array for each sensor is kept.
        Map<String, float[]> values = new ConcurrentHashMap<>();
        glasses.setGlassSensorListener(new GlassSensorListener() {
            @Override
            public void OnGyroscopEvnet(long timestamp, float[] data) {
                values.put("gyro", data);
            }

            @Override
            public void OnMagnetFieldEvent(long timestamp, float[] data) {
                values.put("mag", data);
            }

            @Override
            public void OnAcceleroMeterEvent(long timestamp, float[] data) {
                values.put("acc", data);
            }

            @Override
            public void OnRotationVectorUpdate(long timestamp, float[] data) {
                values.put("rotation", data);
            }

            @Override
            public void OnGameRotationVectorUpdate(long timestamp, float[] data) {
                values.put("game", data);
            }

            @Override
            public void onPSensorUpdate(boolean present) {
                if (present) {
                    // An empty array serves only as a presence marker; tests check the key, never
                    // the values.
                    values.put("worn", new float[0]);
                } else {
                    values.remove("worn");
                }
            }

            @Override
            public void onLSensorUpdate(int lux) {
            }

            @Override
            public void OnVsyncTimeUpdate(long timestamp) {
                // The timestamp is stored as a float in a one-element array, and tests check only
                // that it is positive.
                values.put("vsync", new float[]{timestamp});
            }
        });
        return values;
    }
}
