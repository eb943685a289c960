/*
 * The Unity host runner (the start): it plays Unity's part and the device world's part around the
 * plug-in under Robolectric, and nothing of the plug-in itself. It reads a script line by line: a
 * line starting with "{" is a Unity command for UnityCallBridge.onUnityCall, any other line is a
 * world action (see the README's Start section). Everything Unity receives, every toast, dialog,
 * notification and screen change is printed as one line.
 *   mvn -q test -Dtest=UnityHost -Dscript=example/<file>.txt
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualerix.ai.audioai.SpeechService;
import com.qualerix.glasssdk2.GlassClient;
import com.qualerix.glasssdk2.GlassControl;
import com.qualerix.glasssdk2.GlassService;
import com.qualerix.glasssdk2.GlassStatusListener;
import com.qualerix.glasssdk2.GlassUpgradeListener;
import com.qualerix.glasssdk2.OnGlassEvent;
import com.qualerix.glasssdk2.UsbConnectHelper;
import com.qualerix.glasssdk2.standin.GlassesStandIn;
import com.qualerix.unitycallbridge.UnityCallBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.internal.DisplayConfig;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Native graphics mode makes Bitmap and Canvas draw real pixels, which the screenshot action's PNG
 * depends on; the extra shadow class applies to every test in this class.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = com.qualerix.uxr.ShadowYuvImageJpeg.class)
public class UnityHost {
    /**
     * Thrown by the installed security manager's checkExit, so a System.exit call unwinds as an
     * unchecked exception instead of ending the JVM; the status is kept for the final "app ended"
     * line.
     */
    static class ExitException extends SecurityException {
        final int status;

        ExitException(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    /**
     * Stack of added display ids: "display remove" pops the most recently added one, and a remove
     * with none added throws NoSuchElementException.
     */
    private final Deque<Integer> displays = new ArrayDeque<>();
    /**
     * Attached devices keyed by product name, the text after the other words of "usb attach"; "usb
     * detach" looks a device up by the same text.
     */
    private final Map<String, UsbDevice> usbDevices = new HashMap<>();
    /**
     * Grant or deny per product name, replayed by answerUsb to every USB permission receiver;
     * entries stay here after their device is detached, but answerUsb skips names with no device.
     */
    private final Map<String, Boolean> usbAnswers = new HashMap<>();
    /**
     * Keys made of a receiver action followed by a product name; once a key is in the set, that
     * action is not answered again for that device until it is removed.
     */
    private final Set<String> answered = new HashSet<>();
    /**
     * Service controllers keyed by full class name, so a later stop request can find and destroy
     * the one this runner created.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Kept objects keyed by simple class name, so a second "new" of a class with the same simple
     * name replaces the first.
     */
    private final Map<String, Object> objects = new HashMap<>();
    private final List<Dialog> dialogs = new ArrayList<>();
    /**
     * Parallel to dialogs: entry i is the last printed showing state of dialog i; new dialogs
     * enter as false so their first report prints "shown".
     */
    private final List<Boolean> dialogShowing = new ArrayList<>();
    /**
     * How many toasts, log items and notifications have already been printed; report() prints only
     * what lies beyond these counts.
     */
    private int toasts, logsSeen, notifications;
    /**
     * The last permission request printed, compared by identity so each request object is printed
     * once.
     */
    private Object permissionRequest;
    /**
     * Starts empty so the first describe() result always differs and is printed.
     */
    private String screen = "";
    private boolean finished;
    private Sensor rotationSensor;

    @Test
    public void run() throws Exception {
        // Each message sent to Unity through UnityPlayer's listener is printed as "unity
        // object.method(message)".
        UnityPlayer.messageListener = (obj, method, msg) -> out("unity " + obj + "." + method + "(" + msg + ")");
        Robolectric.setupContentProvider(SpeechService.class, SpeechService.AUTHORITY);
        SpeechService.setLanguage("en");
        rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // A phone's shared storage has a Documents folder
        new java.io.File(android.os.Environment.getExternalStorageDirectory(), "Documents").mkdirs();
        // The platform binds services as Android does, and its H.264 encoder puts out each frame's bytes
        System.setProperty("robolectric.bindRealServices", "true");
        // Input and output buffers hold 1280 * 720 * 3 / 2 = 1,382,400 bytes, one 1280x720 frame
        // at 1.5 bytes per pixel; the lambda copies each input buffer into the output unchanged.
        org.robolectric.shadows.ShadowMediaCodec.addEncoder("video/avc", new org.robolectric.shadows.ShadowMediaCodec
                .CodecConfig(1280 * 720 * 3 / 2, 1280 * 720 * 3 / 2, (in, out) -> out.put(in)));
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(rotationSensor);
        // checkExit turns any exit into an ExitException; the empty checkPermission lets every
        // other check pass, which installing a SecurityManager would not otherwise allow.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitException(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // The script path comes from the "script" system property, and the whole file is read
            // before the first step runs.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
                line = line.trim();
                // Blank lines and lines starting with "#" are skipped without being echoed.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The echo comes before the step, so everything the step causes is printed under
                // its command.
                out("> " + line);
                try {
                    step(line);
                    report();
                } catch (Throwable t) {
                    // The exit can arrive wrapped in other exceptions, so the whole cause chain is
                    // searched; any failure with no ExitException in it ends the run and fails the
                    // test.
                    ExitException exit = exitOf(t);
                    if (exit == null) {
                        throw t;
                    }
                    // Effects made before the exit are printed first; the loop then stops, and the
                    // script's remaining lines never run.
                    report();
                    out("app ended: System.exit(" + exit.status + ") reached");
                    break;
                }
            }
        } finally {
            // Restoring no security manager and clearing the listener keeps later code in the same
            // JVM free of both.
            System.setSecurityManager(null);
            UnityPlayer.messageListener = null;
        }
    }

    private void step(String line) throws Exception {
        if (line.startsWith("{")) {
            // report() runs before the return value is printed, so the call's side effects come
            // out above the "returned" line.
            Object result = UnityCallBridge.onUnityCall(line);
            report();
            out("returned " + result);
            return;
        }
        String[] a = line.split("\\s+");
        // rest is the line from the first place the second word occurs, with its inner spaces
        // kept; "tap Start game" gives a[1] = "Start" and rest = "Start game".
        String rest = a.length > 1 ? line.substring(line.indexOf(a[1])) : "";
        switch (a[0]) {
            case "launch": {
                // As the Air launcher starts the app (with "launcher <VERSION_CODE>") or as any other app
                Class<?> cls = Class.forName("com.qualerix.uxrunityplugin." + a[1]);
                Intent intent = new Intent(app, cls);
                // Launcher extras are added only when there are at least four words and the third
                // is "launcher"; "launch X launcher 12" adds FromLauncher true and VERSION_CODE
                // 12.
                if (a.length > 3 && a[2].equals("launcher")) {
                    intent.putExtra("FromLauncher", true).putExtra("VERSION_CODE", Integer.parseInt(a[3]));
                }
                // setup() takes the activity through its start-up lifecycle to a visible, resumed
                // state; later steps act on this activity.
                activity = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
                break;
            }
            case "new": {
                // Unity's AndroidJavaObject: kept under the class's simple name for later calls
                Class<?> cls = Class.forName(a[1]);
                // The class needs a public no-argument constructor; any other kind of class fails
                // with a reflective exception that ends the run.
                Object made = cls.getConstructor().newInstance();
                objects.put(cls.getSimpleName(), made);
                out("constructed " + made);
                break;
            }
            case "call": {
                // Unity's AndroidJavaClass.CallStatic, or AndroidJavaObject.Call on a kept object:
                // a Context gets the activity, byte[] is given in hex
                int dot = a[1].lastIndexOf('.');
                // "call Foo.bar x y" splits at the last dot: if an object is kept under "Foo", its
                // methods are called on it; otherwise "Foo" must be a full class name and the call
                // is static, with a null target.
                Object target = objects.get(a[1].substring(0, dot));
                for (Method m : target != null ? target.getClass().getMethods() : Class.forName(a[1].substring(0, dot)).getMethods()) {
                    Class<?>[] types = m.getParameterTypes();
                    // Context parameters take no script word, so a method fits when its other
                    // parameters equal the number of words after the method name.
                    long given = Arrays.stream(types).filter(t -> t != Context.class).count();
                    if (!m.getName().equals(a[1].substring(dot + 1)) || given != a.length - 2) {
                        continue;
                    }
                    Object[] args = new Object[types.length];
                    for (int i = 0, j = 2; i < types.length; i++) {
                        // Parameters are filled from left to right: a Context gets the activity,
                        // byte[] is parsed from hex, float and int are parsed, and every other
                        // type gets the word as a String.
                        args[i] = types[i] == Context.class ? activity : types[i] == byte[].class ? hex(a[j++])
                                : types[i] == float.class ? (Object) Float.parseFloat(a[j++])
                                : types[i] == int.class ? (Object) Integer.parseInt(a[j++]) : a[j++];
                    }
                    try {
                        out("returned " + m.invoke(target, args));
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        out("threw " + e.getCause());
                    }
                    // Only the first method that fits is invoked; when none fits, nothing is
                    // printed.
                    break;
                }
                break;
            }
            case "usb":
                usb(a, line);
                break;
            case "display":
                if (a[1].equals("add")) {
                    // An external presentation display, as the glasses are on a phone
                    int id = ShadowDisplayManager.addDisplay(a.length > 2 ? a[2] : "w1920dp-h1080dp");
                    Consumer<DisplayConfig> external = c -> {
                        c.type = Display.TYPE_EXTERNAL;
                        c.flags |= Display.FLAG_PRESENTATION;
                    };
                    // changeDisplay is reached by reflection to mark the new display as external
                    // and as a presentation display; the id is then pushed for a later remove.
                    ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "changeDisplay",
                            ClassParameter.from(int.class, id), ClassParameter.from(Consumer.class, external));
                    displays.push(id);
                } else {
                    ShadowDisplayManager.removeDisplay(displays.pop());
                }
                break;
            case "permission": {
                // The user answers the runtime permission dialog
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                boolean grant = a[1].equals("grant");
                ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
                // With no activity-level request but an activity started for result, the request
                // came from a fragment and is answered through the activity result.
                if (request == null && asked != null) {
                    // asked by a fragment: the answer comes back as the activity's result
                    String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    // Every requested permission gets the same answer, granted or denied.
                    int[] answers = new int[names.length];
                    Arrays.fill(answers, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                    if (grant) {
                        // Granting also records the permissions on the application, so later
                        // permission checks report them as held; a denial changes no recorded
                        // state.
                        shadowOf(app).grantPermissions(names);
                    }
                    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers));
                    break;
                }
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                }
                // An activity-level request is answered by calling onRequestPermissionsResult
                // directly, with its own request code and names.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            }
            case "screen":
                // "off" and "on" send the screen broadcasts; any other word sends the user-present
                // broadcast.
                app.sendBroadcast(new Intent(a[1].equals("off") ? Intent.ACTION_SCREEN_OFF
                        : a[1].equals("on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_USER_PRESENT));
                break;
            case "broadcast":
                app.sendBroadcast(new Intent(a[1]));
                break;
            case "tap":
            case "longpress": {
                View view = findByWord(activity.getWindow().getDecorView(), rest);
                if (view == null) {
                    out("no view shows \"" + rest + "\"");
                    return;
                }
                int[] at = centre(view);
                touch(MotionEvent.ACTION_DOWN, at[0], at[1], InputDevice.SOURCE_TOUCHSCREEN);
                // A tap holds the finger down for 50 ms; a long press holds it for the long-press
                // timeout plus 100 ms, so the long-press delay has passed before the finger lifts.
                idle(a[0].equals("tap") ? 50 : ViewConfiguration.getLongPressTimeout() + 100);
                touch(MotionEvent.ACTION_UP, at[0], at[1], InputDevice.SOURCE_TOUCHSCREEN);
                break;
            }
            case "touch":
                // touch <x> <y>: a finger down and up at a screen point
                touch(MotionEvent.ACTION_DOWN, Float.parseFloat(a[1]), Float.parseFloat(a[2]), InputDevice.SOURCE_TOUCHSCREEN);
                touch(MotionEvent.ACTION_UP, Float.parseFloat(a[1]), Float.parseFloat(a[2]), InputDevice.SOURCE_TOUCHSCREEN);
                break;
            case "rocker": {
                // rocker <view id> <dx> <dy> pushes the knob from the centre; rocker <view id> release lets go
                View view = activity.findViewById(activity.getResources().getIdentifier(a[1], "id", activity.getPackageName()));
                int[] at = centre(view);
                if (a[2].equals("release")) {
                    touch(MotionEvent.ACTION_UP, at[0], at[1], InputDevice.SOURCE_TOUCHSCREEN);
                } else {
                    // A push leaves the finger down after the move; only "release" sends the up
                    // event.
                    touch(MotionEvent.ACTION_DOWN, at[0], at[1], InputDevice.SOURCE_TOUCHSCREEN);
                    touch(MotionEvent.ACTION_MOVE, at[0] + Float.parseFloat(a[2]), at[1] + Float.parseFloat(a[3]), InputDevice.SOURCE_TOUCHSCREEN);
                }
                break;
            }
            case "mouse": {
                boolean hover = a[1].equals("hover");
                // Hover goes through generic motion dispatch; a plain move goes through touch
                // dispatch with the mouse source and the last down time.
                MotionEvent event = motion(hover ? MotionEvent.ACTION_HOVER_MOVE : MotionEvent.ACTION_MOVE,
                        Float.parseFloat(a[2]), Float.parseFloat(a[3]), InputDevice.SOURCE_MOUSE);
                if (hover) {
                    activity.dispatchGenericMotionEvent(event);
                } else {
                    activity.dispatchTouchEvent(event);
                }
                break;
            }
            case "key": {
                // key <KEYCODE_...> [gamepad]: pressed and released
                int code = KeyEvent.keyCodeFromString(a[1]);
                // Any third word selects the gamepad source; the down and up events carry the same
                // time.
                int source = a.length > 2 ? InputDevice.SOURCE_GAMEPAD : InputDevice.SOURCE_KEYBOARD;
                long now = SystemClock.uptimeMillis();
                activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, 0, 1, 0, 0, source));
                activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0, 0, 1, 0, 0, source));
                break;
            }
            case "rotate": {
                // Every word after "rotate" becomes one sensor value, so the script sets how many
                // values the event carries; the timestamp is the current elapsed real time.
                float[] values = new float[a.length - 1];
                for (int i = 1; i < a.length; i++) {
                    values[i - 1] = Float.parseFloat(a[i]);
                }
                shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                        SensorEventBuilder.newBuilder().setSensor(rotationSensor).setValues(values)
                                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
                break;
            }
            case "speak": {
                // The wearer says a phrase; the speech service answers the app that registered it
                String key = SpeechService.speak(rest);
                // A null key from the speech service is printed as not recognised.
                out(key == null ? "speech: not recognised" : "speech: heard by " + key);
                break;
            }
            case "speech":
                // The second word is not read; only the third gives the language.
                SpeechService.setLanguage(a[2]); // speech language <en|zh>
                break;
            case "glass":
                glass(a);
                break;
            case "control":
                control(a);
                break;
            case "relay":
                relay(a[1]);
                break;
            case "surface":
                // The system creates the surfaces of the window's SurfaceViews
                for (View v : allViews(activity.getWindow().getDecorView())) {
                    if (v instanceof SurfaceView) {
                        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
                        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                            callback.surfaceCreated(holder);
                        }
                    }
                }
                break;
            case "wait":
                idle(Long.parseLong(a[1]));
                break;
            case "wifi":
                com.qualerix.uxr.MediaWorld.wifi(a[1].equals("on"));
                break;
            case "http":
                http(a);
                break;
            case "file": {
                // A file's size, or those of a folder's files ("external" is the phone's external storage)
                java.io.File f = new java.io.File(a[1].replace("external", android.os.Environment.getExternalStorageDirectory().getPath()));
                for (java.io.File each : f.isDirectory() ? f.listFiles() : new java.io.File[]{f}) {
                    out("file " + each.getName() + ": " + (each.exists() ? each.length() + " bytes" : "missing"));
                }
                break;
            }
            case "screenshot": {
                View decor = activity.getWindow().getDecorView();
                // The bitmap has the decor view's current size, so the window must already be laid
                // out with a non-zero width and height.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (FileOutputStream file = new FileOutputStream(a[1])) {
                    // PNG is lossless, so the quality value has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                out("screenshot " + a[1] + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
                break;
            }
            default:
                // An unknown action is printed, and the script goes on.
                out("unknown action: " + a[0]);
        }
    }

    /** http <path> <ms>: a client on this machine reads the projection server for ms; prints the page's image or the JPEG frames */
    private void http(String[] a) throws Exception {
        java.net.Socket socket;
        try {
            // When nothing is listening on the port, this prints "connection refused" and the
            // script goes on.
            socket = new java.net.Socket("127.0.0.1", com.qualerix.uxr.screenprojection.data.HttpServer.PORT);
        } catch (java.net.ConnectException refused) {
            out("http " + a[1] + ": connection refused");
            return;
        }
        // An HTTP/1.0 request line with no headers, ended by a blank line.
        socket.getOutputStream().write(("GET " + a[1] + " HTTP/1.0\r\n\r\n").getBytes());
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // The reader thread copies everything until the socket closes; the IOException from
        // closing is taken as the end of the stream.
        Thread reader = new Thread(() -> {
            try {
                socket.getInputStream().transferTo(body);
            } catch (java.io.IOException closed) {
            }
        });
        reader.start();
        // Main looper work and real time advance for the given ms while the thread collects the
        // response.
        idle(Long.parseLong(a[2]));
        socket.close();
        // join() makes sure the body is complete before it is parsed.
        reader.join();
        // ISO-8859-1 maps each byte to one char, so text offsets equal byte offsets and getBytes
        // gives the same bytes back; the added line break means indexOf("\r\n") always finds a
        // match, even for an empty body.
        String text = body.toString("ISO-8859-1") + "\r\n";
        Map<String, Integer> frames = new java.util.TreeMap<>();
        // Each frame starts where a blank line is followed by the JPEG start marker; the search
        // resumes one character later to find the next frame.
        for (int i = text.indexOf("\r\n\r\n\u00ff\u00d8"); i >= 0; i = text.indexOf("\r\n\r\n\u00ff\u00d8", i + 1)) {
            java.awt.image.BufferedImage jpeg = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(text.substring(i + 4).getBytes("ISO-8859-1")));
            // A null decode result counts as "cut off"; the TreeMap sorts sizes as text, so counts
            // print like {640x360=2, cut off=1}.
            frames.merge(jpeg == null ? "cut off" : jpeg.getWidth() + "x" + jpeg.getHeight(), 1, Integer::sum);
        }
        // The first line of the response, which is the status line when the server replied.
        String what = text.substring(0, text.indexOf("\r\n")) + (frames.isEmpty() ? "" : ", JPEG frames " + frames);
        int img = text.indexOf("<img");
        // Only the first <img tag is shown, up to its first closing bracket.
        out("http " + a[1] + ": " + what + (img < 0 ? "" : ", page with " + text.substring(img, text.indexOf('>', img) + 1)));
    }

    /** usb attach <vid> <pid> grant|deny [camera] <product name> | usb detach <product name> | usb answer grant|deny */
    private void usb(String[] a, String line) {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        if (a[1].equals("attach")) {
            // The sixth word is "camera" or the start of the name; "usb attach 4660 22136 grant
            // camera My Glasses" gives a camera device named "My Glasses".
            boolean camera = a[5].equals("camera");
            String name = line.substring(line.indexOf(a[camera ? 6 : 5]));
            List<Parcelable> interfaces = new ArrayList<>();
            // Every device gets a first interface; a camera device gets a second one, and neither
            // has endpoints.
            interfaces.add(new UsbInterface(0, 0, "hid", 3, 0, 0));
            if (camera) {
                interfaces.add(new UsbInterface(1, 0, "video", 14, 1, 0));
            }
            for (Parcelable i : interfaces) {
                ((UsbInterface) i).setEndpoints(new Parcelable[0]);
            }
            UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 250);
            config.setInterfaces(interfaces.toArray(new Parcelable[0]));
            // The device path counts the attached devices plus 2, so the first device is
            // /dev/bus/usb/001/002; vendor and product ids are parsed as decimal, and the serial
            // is "SN" followed by the product id text.
            UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (usbDevices.size() + 2),
                    Integer.parseInt(a[2]), Integer.parseInt(a[3]), 0, 0, 0, "Qualerix", name, "1.0",
                    new UsbConfiguration[]{config}, "SN" + a[3], false, false, false, false, false)
                    .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                        @Override
                        public String getSerial(String packageName) {
                            return "SN" + a[3];
                        }
                    });
            usbDevices.put(name, device);
            usbAnswers.put(name, a[4].equals("grant"));
            // The permission flag set here is what the USB manager reports before any answer is
            // given.
            shadowOf(usbManager).addOrUpdateUsbDevice(device, a[4].equals("grant"));
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        } else if (a[1].equals("detach")) {
            // Detach looks the device up by the name text after "detach" and removes it from the
            // map, so answerUsb skips it from then on.
            UsbDevice device = usbDevices.remove(line.substring(line.indexOf(a[2])));
            shadowOf(usbManager).removeUsbDevice(device);
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        } else {
            // The user answers the app's USB permission dialogs again
            for (String name : usbDevices.keySet()) {
                // Every attached device gets the new answer; clearing answered makes every
                // receiver be answered again, and answerUsb runs right away.
                usbAnswers.put(name, a[2].equals("grant"));
            }
            answered.clear();
            answerUsb();
        }
    }

    private static byte[] hex(String text) {
        // Two hex characters make each byte, and an odd trailing character is dropped: "0aff"
        // gives {10, -1}.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The system passes the user's answer to each receiver of a USB permission request, once per device */
    private void answerUsb() {
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The glasses SDK asks before the plug-in's own managers do, and asks again on each new
        // connection: its open request is answered first, and again while it is open
        List<ShadowApplication.Wrapper> receivers = new ArrayList<>(shadowOf(app).getRegisteredReceivers());
        // The sort is stable and orders receivers that are not UsbConnectHelper before those that
        // are: for a helper x and another receiver y, Boolean.compare(true, false) is 1, so x
        // sorts after y.
        receivers.sort((x, y) -> Boolean.compare(!(y.broadcastReceiver instanceof UsbConnectHelper), !(x.broadcastReceiver instanceof UsbConnectHelper)));
        try {
            // mRequestPermissionInProcess is a private AtomicBoolean read by reflection; while any
            // helper has it set, answered keys for the app's ACTION_USB_PERMISSION actions are
            // dropped, so idle() re-sends those answers every 10 ms slice.
            java.lang.reflect.Field f = UsbConnectHelper.class.getDeclaredField("mRequestPermissionInProcess");
            f.setAccessible(true);
            for (ShadowApplication.Wrapper w : receivers) {
                if (w.broadcastReceiver instanceof UsbConnectHelper && ((java.util.concurrent.atomic.AtomicBoolean) f.get(w.broadcastReceiver)).get()) {
                    answered.removeIf(key -> key.startsWith(app.getPackageName() + ".ACTION_USB_PERMISSION"));
                }
            }
        } catch (ReflectiveOperationException e) {
            // If the field is not found or cannot be read, the run ends with an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        for (ShadowApplication.Wrapper w : receivers) {
            for (int i = 0; i < w.intentFilter.countActions(); i++) {
                String action = w.intentFilter.getAction(i);
                for (Map.Entry<String, Boolean> answer : usbAnswers.entrySet()) {
                    UsbDevice device = usbDevices.get(answer.getKey());
                    // An answer goes out only if the device is still attached, the action contains
                    // "USB_PERMISSION", and this action and name pair has not been answered yet;
                    // Set.add is true only for a new pair.
                    if (device != null && action.contains("USB_PERMISSION") && answered.add(action + answer.getKey())) {
                        if (answer.getValue()) {
                            // A grant updates the manager first, so a receiver that checks its
                            // permission sees it; a denial leaves the manager's flag as it was.
                            shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
                        }
                        // The broadcast is limited to this app's package and carries the device
                        // and the answer.
                        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
                                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, answer.getValue()));
                    }
                }
            }
        }
    }

    /** glass press|release <key bits> | glass touch <0..255> | glass lift | glass slide <from> <to> | glass wear on|off */
    private void glass(String[] a) {
        switch (a[1]) {
            case "press":
                // Key bits are parsed as a decimal int and passed on unchanged.
                GlassesStandIn.pressKey(Integer.parseInt(a[2]));
                break;
            case "release":
                GlassesStandIn.releaseKey(Integer.parseInt(a[2]));
                break;
            case "touch":
                GlassesStandIn.touch(Integer.parseInt(a[2]));
                break;
            case "lift":
                GlassesStandIn.releaseTouch();
                break;
            case "slide":
                int from = Integer.parseInt(a[2]), to = Integer.parseInt(a[3]);
                // Eleven touches go from "from" to "to" in integer tenths, 20 ms apart, before a
                // lift: slide 0 255 gives 0, 25, 51, 76 … 255.
                for (int i = 0; i <= 10; i++) {
                    GlassesStandIn.touch(from + (to - from) * i / 10);
                    idle(20);
                }
                GlassesStandIn.releaseTouch();
                break;
            default:
                // Any other second word is taken as wear; the glasses are put on only when the
                // third word is "on".
                GlassesStandIn.putOnHead(a[2].equals("on"));
        }
        idle(100); // the glasses report their input at their own rate
    }

    /**
     * Created on the first control line and reused by every later one.
     */
    private GlassControl glassControl;
    private GlassClient relayClient;
    /**
     * A thread-safe list, so lines added from any thread are printed and removed by report() with
     * no lock.
     */
    private final List<String> glassLines = new CopyOnWriteArrayList<>();

    /**
     * control <method> [args]: Unity calls the glasses' SDK through a GlassControl it made (an
     * AndroidJavaObject). A UsbDevice is given by its vendor id, a KeyEvent as down|up KEYCODE_..., a
     * MotionEvent as down|up|move x y; a GlassUpgradeListener argument prints what it hears.
     */
    private void control(String[] a) throws Exception {
        if (glassControl == null) {
            // The status listener queues a line on connect, which the next report() prints.
            glassControl = new GlassControl(app, new GlassStatusListener() {
                @Override
                public void onConnect() {
                    glassLines.add("glasses connected");
                }
            });
        }
        for (Method m : GlassControl.class.getMethods()) {
            // The first method in getMethods() whose name matches and whose parameters fit the
            // words is invoked.
            Object[] args = m.getName().equals(a[1]) ? arguments(m.getParameterTypes(), a) : null;
            if (args != null) {
                Object result = m.invoke(glassControl, args);
                // Object[] and long[] results are printed element by element; any other result is
                // printed with its toString.
                out("control returned " + (result instanceof Object[] ? Arrays.toString((Object[]) result)
                        : result instanceof long[] ? Arrays.toString((long[]) result) : result));
                // After a method whose name starts with "inject", the last report the glasses
                // received is printed too.
                if (a[1].startsWith("inject")) {
                    out("glasses got report " + Arrays.toString(GlassesStandIn.lastReport()));
                }
                return;
            }
        }
        out("no GlassControl method " + a[1] + " takes those arguments");
    }

    /** The arguments that the words from a[2] on give for these parameter types, or null when they don't fit */
    private Object[] arguments(Class<?>[] types, String[] a) {
        Object[] args = new Object[types.length];
        int t = 2;
        try {
            for (int i = 0; i < types.length; i++) {
                Class<?> p = types[i];
                // Words used per parameter: a GlassUpgradeListener takes none, a KeyEvent two
                // (action and key code), a MotionEvent three (action, x, y), and any other
                // parameter one.
                int words = p == GlassUpgradeListener.class ? 0 : p == KeyEvent.class ? 2 : p == MotionEvent.class ? 3 : 1;
                // Too few words left means this method does not fit.
                if (t + words > a.length) {
                    return null;
                }
                // A listener parameter at the end can leave no word, so w becomes empty instead of
                // indexing past the array.
                String w = t < a.length ? a[t] : "";
                // down, up and move map to 0, 1 and 2, the values of ACTION_DOWN, ACTION_UP and
                // MotionEvent.ACTION_MOVE; any other word gives -1.
                int action = Arrays.asList("down", "up", "move").indexOf(w);
                // int uses Integer.decode, so "0x10" gives 16. A UsbDevice is the attached device
                // whose vendor id equals the decimal word, or null when none matches. A parameter
                // type not listed gives null.
                args[i] = p == int.class ? Integer.decode(w) : p == boolean.class ? Boolean.valueOf(w)
                        : p == String.class ? w
                        : p == UsbDevice.class ? usbDevices.values().stream().filter(d -> d.getVendorId() == Integer.parseInt(w)).findFirst().orElse(null)
                        : p == KeyEvent.class ? new KeyEvent(action, KeyEvent.keyCodeFromString(a[t + 1]))
                        : p == MotionEvent.class ? motion(action, Float.parseFloat(a[t + 1]), Float.parseFloat(a[t + 2]), InputDevice.SOURCE_TOUCHSCREEN)
                        : p == GlassUpgradeListener.class ? upgradeListener() : null;
                // A null argument means no fit, so a method with a parameter type not listed here
                // is never chosen.
                if (args[i] == null) {
                    return null;
                }
                t += words;
            }
        } catch (NumberFormatException e) {
            // A word that fails to parse as a number means no fit, not a failed run.
            return null;
        }
        // Every word must be used: "control m down KEYCODE_A" fits a single KeyEvent parameter,
        // since t goes from 2 to 4, which is the word count; one extra word rejects the method.
        return t == a.length ? args : null;
    }

    private GlassUpgradeListener upgradeListener() {
        // Each callback queues a line, which the next report() prints.
        return new GlassUpgradeListener() {
            @Override
            public void onProgress(int progress) {
                glassLines.add("upgrade progress " + progress);
            }

            @Override
            public void onFinish(boolean result) {
                glassLines.add("upgrade finished " + result);
            }

            @Override
            public void onError(int error) {
                glassLines.add("upgrade error " + error);
            }
        };
    }

    /**
     * relay connect|disconnect: another app binds this app's GlassService (the system creates it
     * and hands its binder on) through GlassClient, and prints the glasses' events it receives.
     */
    private void relay(String what) {
        if (what.equals("disconnect")) {
            // Disconnect acts on the client made by the latest connect.
            relayClient.disConnect();
            return;
        }
        // The service is created here and kept under its class name, and its onBind(null) binder
        // is registered, so binding to that component receives this binder.
        ServiceController<GlassService> service = Robolectric.buildService(GlassService.class).create();
        services.put(GlassService.class.getName(), service);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GlassService.class), service.get().onBind(null));
        relayClient = new GlassClient(app, new GlassStatusListener() {
            @Override
            public void onConnect() {
                glassLines.add("relay connected");
            }
        });
        relayClient.registerCallback(new OnGlassEvent() {
            // Set by the first gyroscope event, so only one "sensor events flow" line is printed
            // per connect.
            private boolean sensors;

            @Override
            public void OnKeyPress(int keyId, boolean pressState) {
                glassLines.add("relay key " + keyId + (pressState ? " down" : " up"));
            }

            @Override
            public void OnTouchEvent(int gesture, int length) {
                glassLines.add("relay touch gesture " + gesture + " length " + length);
            }

            @Override
            public void OnPSensorUpdate(boolean near) {
                glassLines.add("relay proximity " + (near ? "near" : "far"));
            }

            @Override
            public void OnGyroscopeEvent(long timestamp, float[] values) {
                if (!sensors) {
                    sensors = true;
                    glassLines.add("relay sensor events flow");
                }
            }
        });
        relayClient.Connect(app.getPackageName());
        shadowOf(app).getNextStartedService(); // the bind, whose service is made above
        glassLines.add("service bound " + GlassService.class.getSimpleName());
    }

    private void touch(int action, float x, float y, int source) {
        activity.dispatchTouchEvent(motion(action, x, y, source));
        // idle(0) runs the work the event posted and answers pending USB requests.
        idle(0);
    }

    private long downTime;

    private MotionEvent motion(int action, float x, float y, int source) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            // The down time is shared by the events that follow, touch and mouse alike; before any
            // down it is 0, and the event time is used instead.
            downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(downTime == 0 ? now : downTime, now, action, x, y, 0);
        event.setSource(source);
        return event;
    }

    private static int[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // Screen coordinates of the centre, rounded down: a view at (100, 200) with size 81x40
        // gives (140, 220).
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** The shown view whose text or description is the word, the innermost clickable one above it */
    private static View findByWord(View view, String word) {
        // An invisible or gone view hides its whole subtree from the search.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched from last to first, so the child drawn on top wins, and a
            // match deeper in a subtree is returned before its parent is checked.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findByWord(group.getChildAt(i), word);
                if (found != null) {
                    return found;
                }
            }
        }
        // A TextView is matched by its text only, and any other view by its content description;
        // the whole text must equal the words, ignoring case.
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        return text != null && word.equalsIgnoreCase(text.toString()) ? view : null;
    }

    private void idle(long ms) {
        if (ms > 0) {
            try {
                // The sleep keeps real time in step with the looper's clock, for code that runs on
                // its own threads.
                Thread.sleep(ms); // background timers run in real time
            } catch (InterruptedException ignored) {
            }
            // The looper clock advances in 10 ms slices, with USB permission answers given before
            // each slice; idle(25) sleeps 25 ms and then runs slices of 10, 10 and 5.
            for (long t = 0; t < ms; t += 10) {
                answerUsb();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
            }
        }
        // Even idle(0) answers USB requests and runs every task that is due now.
        answerUsb();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints what changed since the last step: toasts, Unity player calls, dialogs, services, notifications, the screen */
    private void report() {
        // Pending main looper work runs first, so its effects are part of this report.
        idle(0);
        while (!glassLines.isEmpty()) {
            out(glassLines.remove(0));
        }
        // When several toasts appeared since the last report, only the newest is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            // A toast with a view of its own shows that view's first text
            android.widget.Toast toast = ShadowToast.getLatestToast();
            out("toast \"" + (toast.getView() != null ? firstText(toast.getView()) : ShadowToast.getTextOfLatestToast()) + "\"");
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // ShadowLog keeps every entry, so logsSeen is an index into the whole list, and each entry
        // is looked at once.
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            // UnityPlayer entries starting with "UnitySendMessage" are not printed here.
            if (item.tag.equals("UnityPlayer") && !item.msg.startsWith("UnitySendMessage")) {
                out("unity player " + item.msg);
            } else if (item.tag.equals("GfxPluginCardboard")) {
                out("renderer " + item.msg);
            }
        }
        Intent intent;
        // Robolectric lists bound services as started too; those the platform already runs bound are skipped
        Map<?, ?> bound = ReflectionHelpers.getField(ReflectionHelpers.getField(
                shadowOf(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()), "realBoundServices"), "records");
        // Each remaining started service is built, created and given onStartCommand with flags 0
        // and start id 1, and is kept so a stop request can destroy it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bound.containsKey(intent.getComponent())) {
                continue;
            }
            ServiceController<? extends Service> service = Robolectric.buildService(
                    intentClass(intent).asSubclass(Service.class), intent).create().startCommand(0, 1);
            services.put(intent.getComponent().getClassName(), service);
            out("service started " + intent.getComponent().getShortClassName());
        }
        // Only services this runner holds are destroyed and printed; a stop for any other service
        // passes silently.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                out("service stopped " + intent.getComponent().getShortClassName());
            }
        }
        // Started activities are only printed and are never launched.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            out("activity started " + intent);
        }
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Every posted notification is printed again when the count changes; a change that keeps
        // the same count is not printed.
        if (posted.size() != notifications) {
            notifications = posted.size();
            for (Notification n : posted) {
                out("notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\": \""
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
            }
        }
        // Dialogs are tracked from the first time they are shown, so a later hide can be printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialogs.contains(dialog)) {
                dialogs.add(dialog);
                dialogShowing.add(false);
            }
        }
        for (int i = 0; i < dialogs.size(); i++) {
            boolean showing = dialogs.get(i).isShowing();
            if (showing != dialogShowing.get(i)) {
                dialogShowing.set(i, showing);
                Dialog d = dialogs.get(i);
                // The display id shows which display the dialog's window uses, for example the
                // external one added by "display add".
                out((showing ? "shown " : "hidden ") + d.getClass().getSimpleName() + " on display "
                        + d.getWindow().getWindowManager().getDefaultDisplay().getDisplayId());
            }
        }
        if (activity != null) {
            Object request = shadowOf(activity).getLastRequestedPermission();
            // Only a request object not printed before is shown.
            if (request != null && request != permissionRequest) {
                permissionRequest = request;
                out("permission asked " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
            }
            String now = describe();
            if (!now.equals(screen)) {
                screen = now;
                out("screen " + now);
            }
            // Finishing is printed once, even if later reports still see the activity finishing.
            if (activity.isFinishing() && !finished) {
                finished = true;
                out("activity finished");
            }
        }
    }

    private static Class<?> intentClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component class that cannot be loaded ends the run.
            throw new IllegalStateException(e);
        }
    }

    /** The activity, and what its content shows: the controller fragment, the Unity view or a layout's first text */
    private String describe() {
        StringBuilder s = new StringBuilder(activity.getClass().getSimpleName());
        ViewGroup content = activity.findViewById(android.R.id.content);
        Fragment fragment = activity.getFragmentManager().findFragmentById(android.R.id.content);
        // A fragment in the content container takes priority; otherwise the first content child
        // decides, and a layout with no text shows as "null".
        if (fragment != null) {
            s.append(": ").append(fragment.getClass().getSimpleName());
        } else if (content != null && content.getChildCount() > 0) {
            View v = content.getChildAt(0);
            s.append(": ").append(v instanceof UnityPlayer ? "Unity view" : "\"" + firstText(v) + "\"");
        }
        return s.toString();
    }

    /**
     * Pre-order list of the view and all its descendants, visible or not.
     */
    private static List<View> allViews(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(allViews(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /**
     * Depth-first search for the first TextView, visible or not; an empty text is still returned,
     * and null means the subtree has no TextView.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static ExitException exitOf(Throwable t) {
        for (; t != null; t = t.getCause()) {
            if (t instanceof ExitException) {
                return (ExitException) t;
            }
        }
        return null;
    }

    private static void out(String line) {
        System.out.println(line);
    }
}
