/*
 * Tests UXRActivity and its related activities, fragments and services under Robolectric. The
 * areas covered are launcher checks, the glasses' presentation display, the permission flow, the
 * virtual controller screens, and the input each of them sends to Unity. setUp installs a
 * SecurityManager that turns System.exit into an ExitException, so exits() can tell when the app
 * ends itself. tearDown removes that manager and destroys every activity launched. Helpers add an
 * external presentation display, attach a USB video device, launch activities with optional
 * launcher extras, and send Unity commands and touches. UnityPlayer.sentMessages records what
 * reaches Unity.
 */
package com.qualerix.uxrunityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.base.BridgeMgr;
import com.qualerix.uxr.base.UnityPresentation;
import com.qualerix.uxr.base.input.RKKeyEvent;
import com.qualerix.uxr.mobile.UXRVirtualCtlHelper;
import com.qualerix.uxr.mobile.fragment.GamePadFragment;
import com.qualerix.uxr.mobile.fragment.ImuCtlFragment;
import com.qualerix.uxr.mobile.fragment.NormalFragment;
import com.qualerix.uxr.mobile.fragment.Phone3DofFragment;
import com.qualerix.uxr.mobile.fragment.WebViewFragment;
import com.qualerix.uxrunityplugin.atw.GlassTimestamp;
import com.qualerix.uxrunityplugin.atw.UXRATWActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class UXRActivityTest {
    /**
     * It is a SecurityException, the exception type checkExit is specified to throw, so it can
     * leave checkExit and travel up through the calls that exit.
     */
    static class ExitException extends SecurityException {
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        UnityPlayer.sentMessages.clear();
        // Every exit attempt throws instead of stopping the JVM, and checkPermission allows
        // everything else so installing the manager blocks nothing.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitException();
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
    }

    @After
    public void tearDown() {
        // Restores the default, so exits are no longer intercepted.
        System.setSecurityManager(null);
        // Each activity and its fragments end, so the glasses' and camera's singletons start afresh
        for (ActivityController<?> controller : launched) {
            // Activities are taken through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
        launched.clear();
    }

    /** The glasses' screen: an external presentation display. */
    static void addGlassesDisplay() {
        // Adds a 1920x1080 dp display; the consumer below turns it into an external presentation
        // display.
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        Consumer<DisplayConfig> external = c -> {
            c.type = Display.TYPE_EXTERNAL;
            c.flags |= Display.FLAG_PRESENTATION;
        };
        // changeDisplay is called through ReflectionHelpers with the display id and the consumer
        // that sets the type and flag.
        ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
                ClassParameter.from(int.class, id), ClassParameter.from(Consumer.class, external));
    }

    static void attachUsb(String productName) {
        // Interface class 14 is the same value UsbTestSupport names VIDEO.
        UsbInterface video = new UsbInterface(0, 0, "video", 14, 1, 0);
        video.setEndpoints(new Parcelable[0]);
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 250);
        config.setInterfaces(new Parcelable[]{video});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1234, 4321, 0, 0, 0, "Qualerix",
                productName, "1.0", new UsbConfiguration[]{config}, "SN1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        // The device is added with permission already granted.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
    }

    /**
     * Holds every controller that tearDown must destroy, whether it was created by launch or
     * directly in a test.
     */
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    static <T extends Activity> T launch(Class<T> cls, Integer launcherVersion) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        // A null version adds no extras, which the activity treats as a start without the
        // launcher. 18000 is accepted and 17999 is rejected.
        if (launcherVersion != null) {
            intent.putExtra("FromLauncher", true).putExtra("VERSION_CODE", (int) launcherVersion);
        }
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        // The controller is recorded before setup, so tearDown can reach it.
        launched.add(controller);
        return controller.setup().get();
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns false when the action completes, and true when an ExitException appears anywhere in
     * the cause chain of what it threw. Any other failure is rethrown. The chain is walked because
     * the exit may arrive wrapped in another exception.
     */
    static boolean exits(Runnable action) {
        try {
            action.run();
            return false;
        } catch (RuntimeException | Error e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof ExitException) {
                    return true;
                }
            }
            throw e;
        }
    }

    /**
     * Throws if nothing has been sent yet.
     */
    static String[] lastMessage() {
        return UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
    }

    static String firstText(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This expects the content's first child to be a ViewGroup whose first child is a
        // TextView.
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    static void callback(String method, String unityMethod) {
        // Registers a listener whose messages go to Unity object "U" under unityMethod; no args
        // are sent.
        UnityCallBridge.onUnityCall("{\"name\":\"" + method + "\",\"callback\":{\"name\":\"U\",\"method\":\"" + unityMethod + "\"}}");
    }

    static void show(int type) {
        // args holds the type param as a JSON string inside the array; the idle afterwards commits
        // the screen's fragment transaction.
        UnityCallBridge.onUnityCall("{\"name\":\"VirtualController.show\",\"args\":[\"{\\\"name\\\":\\\"type\\\",\\\"value\\\":" + type + "}\"]}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View view, int action, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // The point is the view's centre plus (dx, dy), in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f + dx, view.getHeight() / 2f + dy, 0));
    }

    /** A touch on the gamepad screen at a point of its 720x360 design layout. */
    static void touchPad(View pad, int action, float x, float y) {
        // Maps a design point to an offset from the centre, which touch adds back. For x = 500 on
        // a pad 1440 px wide, 500 / 720 * 1440 - 720 = 280, and touch then places the point at 720
        // + 280 = 1000 px.
        touch(pad, action, x / 720 * pad.getWidth() - pad.getWidth() / 2f, y / 360 * pad.getHeight() - pad.getHeight() / 2f);
    }

    @Test
    public void airLauncherStartShowsPhoneScreenPresentationNotificationAndServices() throws Exception {
        addGlassesDisplay();
        UXRActivity activity = launch(UXRActivity.class, 18000);

        assertEquals(activity.getString(R.string.phone_screen_tip), firstText(activity));
        // The newest dialog is the presentation; it must be showing on a display other than the
        // phone's own.
        UnityPresentation presentation = (UnityPresentation) ShadowDialog.getLatestDialog();
        assertTrue(presentation.isShowing());
        assertTrue(presentation.getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY);

        // The activity started ForegroundService; the test builds it from that intent itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<ForegroundService> controller = Robolectric.buildService(ForegroundService.class, service).create();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service's timer posts it after 1 s of real time; a busy machine takes longer.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(1) == null; i++) {
            Thread.sleep(100);
        }
        // The notification is posted under id 1.
        assertNotNull(shadowOf(nm).getNotification(1));
        controller.destroy();

        // Each bridge key must resolve to a fragment attached to this activity.
        for (String key : new String[]{"VirtualController", "RKVoice", "GyoHelper", "UVCCameraControl"}) {
            assertSame(key, activity, ((Fragment) BridgeMgr.getInstance().getClassInstanceByAnnotation(key)).getActivity());
        }
        UnityCallBridge.onUnityCall("{\"name\":\"VirtualController.setHookGamePad\",\"args\":[\"{\\\"name\\\":\\\"isHook\\\",\\\"value\\\":true}\"]}");
        // The hook flag set through one command is read back through the other.
        assertEquals(true, UnityCallBridge.onUnityCall("{\"name\":\"VirtualController.getHookGamePad\"}"));
    }

    @Test
    public void withoutLauncherShowsNoticeThenEnds() {
        UXRActivity activity = launch(UXRActivity.class, null);
        assertEquals(activity.getString(R.string.no_air_launcher_tip), firstText(activity));
        // No exit happens in the first 2900 ms, and one does within the next 200 ms, so the exit
        // falls between 2.9 and 3.1 s.
        assertFalse(exits(() -> idle(2900)));
        assertTrue(exits(() -> idle(200)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launcherBelow18000IsRejected() {
        UXRActivity activity = launch(UXRActivity.class, 17999);
        // 17999 is one below the minimum; the toast names version 1.8.0.
        assertEquals(activity.getString(R.string.require_air_launcher_version, "1.8.0"), ShadowToast.getTextOfLatestToast());
        idle(2000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ignoreAirActivitiesNeedTwoDisplays() {
        // Without a second display, UXRActivity2 shows the disconnected toast and finishes within
        // 2 s.
        UXRActivity2 alone = launch(UXRActivity2.class, null);
        assertEquals(alone.getString(R.string.uxr_usbdevice_disconnected), ShadowToast.getTextOfLatestToast());
        idle(2000);
        assertTrue(alone.isFinishing());

        addGlassesDisplay();
        UXRATWActivity atw = launch(UXRATWActivity.class, null);
        // The toast count stays at 1, so the ATW launch with a display showed no toast of its own.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(atw.isFinishing());
        assertTrue(((ViewGroup) atw.findViewById(android.R.id.content)).getChildCount() > 0);
    }

    @Test
    public void atwActivityStartsAgainAfterTheGlassesWentAway() {
        addGlassesDisplay();
        launch(UXRATWActivity.class, null);
        // what the glasses' disconnect does
        GlassTimestamp.getInstance().stop();
        // A second launch after the stop must still stay open.
        UXRATWActivity again = launch(UXRATWActivity.class, null);
        assertFalse(again.isFinishing());
    }

    @Test
    public void permissionFragmentComesBackWithItsActivity() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        launched.add(controller);
        UnityPlayer.currentActivity = controller.get();
        // Constructed with null; the idle commits it to the current activity.
        new RequestPermissionFragment(null);
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate, the new activity finds the fragment again under its tag.
        controller.recreate();
        assertNotNull(controller.get().getFragmentManager().findFragmentByTag("RequestPermissionFragment"));
    }

    @Test
    public void qualerixAirProPlusAsksCameraFirst() {
        attachUsb("Qualerix Air Pro+");
        addGlassesDisplay();
        UXRActivity activity = launch(UXRActivity.class, 18000);
        // Only CAMERA is requested at first, and the USB fragment has not been added yet.
        assertArrayEquals(new String[]{"android.permission.CAMERA"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(null, activity.getFragmentManager().findFragmentByTag("UXRUSBDeviceFragment"));

        // Request code 17: a denial only shows the toast, and a later grant then adds the USB
        // fragment.
        activity.onRequestPermissionsResult(17, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.no_camera_permission), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(17, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        Fragment usbFragment = activity.getFragmentManager().findFragmentByTag("UXRUSBDeviceFragment");
        assertNotNull(usbFragment);
        // The fragment is removed here, before tearDown destroys the activity.
        activity.getFragmentManager().beginTransaction().remove(usbFragment).commitNow();
    }

    @Test
    public void virtualControllerShowsEachScreen() {
        addGlassesDisplay();
        launch(UXRActivity.class, 18000);
        Class<?>[] screens = {NormalFragment.class, GamePadFragment.class, ImuCtlFragment.class,
                Phone3DofFragment.class, WebViewFragment.class, NormalFragment.class};
        // Types 0 to 5 map to screens in array order; both 0 and 5 show NormalFragment. Each
        // screen must also be resumed.
        for (int type = 0; type <= 5; type++) {
            show(type);
            assertEquals(screens[type], UXRVirtualCtlHelper.getControllerFragment().getClass());
            assertTrue(UXRVirtualCtlHelper.getControllerFragment().isResumed());
        }
    }

    @Test
    public void controllerControlsReachUnity() {
        addGlassesDisplay();
        UXRActivity activity = launch(UXRActivity.class, 18000);
        // All three listeners send to "U", under the methods Down, Key and Axis.
        callback("VirtualController.setOnKeyDownListener", "Down");
        callback("VirtualController.setOnKeyListener", "Key");
        callback("VirtualController.setOnAxisListener", "Axis");
        show(0);
        // The key buttons use their key codes as view ids.
        View back = activity.findViewById(RKKeyEvent.KEY_BACK.getInt());
        touch(back, MotionEvent.ACTION_DOWN, 0, 0);
        // Pressing the back button sends payload "16" to the Down listener.
        assertTrue(UnityPlayer.sentMessages.stream().anyMatch(m -> m[1].equals("Down") && m[2].equals("16")));

        show(1);
        View rocker = activity.findViewById(R.id.rocker_left);
        touch(rocker, MotionEvent.ACTION_DOWN, 0, 0);
        // Moving 1000 px left, far past the rocker's rim, sends KEY_LEFT to the Key listener.
        touch(rocker, MotionEvent.ACTION_MOVE, -1000, 0);
        assertArrayEquals(new String[]{"U", "Key", String.valueOf(RKKeyEvent.KEY_LEFT.getInt())}, lastMessage());
        // the knob stops at the rim: x about -1, y 0
        assertTrue(UnityPlayer.sentMessages.stream().anyMatch(m -> m[1].equals("Axis") && m[2].startsWith("LR|")
                && Double.parseDouble(m[2].split("\\|")[1]) < -0.95 && Double.parseDouble(m[2].split("\\|")[2]) == 0));
        touch(rocker, MotionEvent.ACTION_UP, 0, 0);
        // Lifting the finger sends Key "0".
        assertArrayEquals(new String[]{"U", "Key", "0"}, lastMessage());
    }

    @Test
    public void gamePadButtonsReleaseWhatTheyPressed() {
        addGlassesDisplay();
        UXRActivity activity = launch(UXRActivity.class, 18000);
        callback("VirtualController.setOnKeyListener", "Key");
        callback("VirtualController.setOnKeyUpListener", "Up");
        show(1);
        String[] released = {"U", "Key", "0"};

        // A touch that the system cancels lets go of its button
        View y = activity.findViewById(RKKeyEvent.KEY_Y.getInt());
        touch(y, MotionEvent.ACTION_DOWN, 0, 0);
        // ACTION_CANCEL releases the button just as lifting does.
        touch(y, MotionEvent.ACTION_CANCEL, 0, 0);
        assertArrayEquals(released, lastMessage());

        // Around the buttons, a finger that slides from Y to B and lifts there releases Y
        View pad = UXRVirtualCtlHelper.getControllerFragment().getView();
        // The finger goes down at design point (500, 50) and lifts at (680, 150). Up for Y is the
        // second-to-last message, and Key "0" comes last.
        touchPad(pad, MotionEvent.ACTION_DOWN, 500, 50);
        touchPad(pad, MotionEvent.ACTION_UP, 680, 150);
        assertArrayEquals(new String[]{"U", "Up", String.valueOf(RKKeyEvent.KEY_Y.getInt())},
                UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 2));
        assertArrayEquals(released, lastMessage());
        // and one that slides off every button before it lifts releases its button too
        touchPad(pad, MotionEvent.ACTION_DOWN, 500, 50);
        // Lifting at (100, 100) also ends in Key "0".
        touchPad(pad, MotionEvent.ACTION_UP, 100, 100);
        assertArrayEquals(released, lastMessage());
    }

    @Test
    public void mouseHoverTopBandAndOtherInputRouting() {
        addGlassesDisplay();
        UXRActivity activity = launch(UXRActivity.class, 18000);
        callback("VirtualController.setOnTouchListener", "Touch");
        callback("VirtualController.setOnHoverListener", "Hover");
        show(0);
        // The band's height in pixels comes from qb_px_100.
        int band = activity.getResources().getDimensionPixelSize(R.dimen.qb_px_100);
        long now = SystemClock.uptimeMillis();

        MotionEvent hover = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 160, 235, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        activity.dispatchGenericMotionEvent(hover);
        // The expected values divide by 320 and 470, so the hover at (160, 235) gives "0.5,0.5".
        assertArrayEquals(new String[]{"U", "Hover", 160f / 320 + "," + 235f / 470}, lastMessage());
        MotionEvent drag = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 50, 0);
        drag.setSource(InputDevice.SOURCE_MOUSE);
        activity.onTouchEvent(drag);
        // For the drag at (100, 50), the expected point is (112, band + 150) over 320x470. That
        // means 12 is added to x, and band + 100 to y.
        assertArrayEquals(new String[]{"U", "Touch", (100f + 12) / 320 + "," + (band + 150f) / 470}, lastMessage());

        // A finger on the top band (up to qb_px_100 inclusive) is swallowed on the normal screen
        ShadowLog.clear();
        // y equal to band is still swallowed and nothing is logged; band + 1 reaches UnityPlayer,
        // which logs "onTouchEvent 0", 0 being ACTION_DOWN.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, band, 0));
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, band + 1, 0));
        assertEquals("onTouchEvent 0", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);

        // Any glass key reaches Unity as KEY_POWER down and up
        callback("VirtualController.setOnKeyDownListener", "Down");
        callback("VirtualController.setOnKeyUpListener", "Up");
        // Codes 16 and 4 both become KEY_POWER; the boolean selects the Down or the Up listener.
        activity.glassKeyEvent.onKeyPress(16, true);
        assertArrayEquals(new String[]{"U", "Down", String.valueOf(RKKeyEvent.KEY_POWER.getInt())}, lastMessage());
        activity.glassKeyEvent.onKeyPress(4, false);
        assertArrayEquals(new String[]{"U", "Up", String.valueOf(RKKeyEvent.KEY_POWER.getInt())}, lastMessage());
    }

    @Test
    public void screenEventsPauseAndResumeUnityAndUsbDetachEndsApp() {
        addGlassesDisplay();
        UXRActivity activity = launch(UXRActivity.class, 18000);
        ShadowLog.clear();
        // Screen off and then user present must log "pause" and then "resume", in that order.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pause", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
        assertEquals("resume", ShadowLog.getLogsForTag("UnityPlayer").get(1).msg);

        // A detach broadcast even without a device extra shows the toast and exits within 2 s.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.uxr_usbdevice_disconnected), ShadowToast.getTextOfLatestToast());
        assertTrue(exits(() -> idle(2000)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void airRecreateBroadcastEndsApp() {
        addGlassesDisplay();
        UXRActivity activity = launch(UXRActivity.class, 18000);
        assertTrue(exits(() -> {
            // The broadcast and the idle happen inside exits, because the app ends during that
            // idle.
            app.sendBroadcast(new Intent("com.qualerix.AIR_RECREATE"));
            shadowOf(Looper.getMainLooper()).idle();
        }));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gyoHelperSendsPhoneRotation() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The rotation-vector sensor is added before launch, so that GyoHelper can find it.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        addGlassesDisplay();
        launch(UXRActivity.class, 18000);
        callback("GyoHelper.setOnRotationListener", "Rotation");
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0.1f, 0.2f, 0.3f, 0.9f}).setTimestamp(1).build());
        // The four values are joined by commas; the timestamp is not part of the message.
        assertArrayEquals(new String[]{"U", "Rotation", "0.1,0.2,0.3,0.9"}, lastMessage());
    }
}
