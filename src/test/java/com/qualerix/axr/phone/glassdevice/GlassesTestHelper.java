package com.qualerix.axr.phone.glassdevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.qualerix.axr.phone.glassdevice.callback.OnGlassDeviceConnectListener;
import com.qualerix.axr.phone.glassdevice.hw.RKKeyProcessor;
import com.qualerix.axr.phone.glassdevice.hw.listener.RKKeyListener;
import com.qualerix.glasssdk2.GlassSDK;
import com.qualerix.glasssdk2.UsbConnectHelper;
import com.qualerix.utils.ContextUtil;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plugs the stand-in glasses into Robolectric's USB shadows and answers the permission dialogs
 * the way the system does: with the broadcast that the request's PendingIntent names.
 */
public final class GlassesTestHelper {
    static final String SERIAL = "QX2026A00017";

    private GlassesTestHelper() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static UsbManager usbManager() {
        return (UsbManager) app().getSystemService(Context.USB_SERVICE);
    }

    static UsbDevice attach(boolean granted) {
        UsbInterface hid = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "glasses", 0, 100);
        configuration.setInterfaces(new Parcelable[]{hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04D2, 0x162E, 0, 0, 0,
                "Qualerix", "Qualerix Air", "1.0", new UsbConfiguration[]{configuration}, SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /** The request RKUSBConnectManager makes for the glasses. */
    static Intent devicePermissionRequest() {
        return new Intent("com.qualerix.paxr.USB_PERMISSION.DEVICE" + RKUSBConnectManager.getInstance().hashCode())
                .setPackage(app().getPackageName());
    }

    /** The request RKUSBConnectManager makes for the camera. */
    static Intent cameraPermissionRequest() {
        return new Intent("com.qualerix.paxr.USB_PERMISSION.CAMERA" + RKUSBConnectManager.getInstance().hashCode())
                .setPackage(app().getPackageName());
    }

    /** The request glasssdk2's UsbConnectHelper makes. */
    static Intent sdkPermissionRequest() {
        return new Intent(app().getPackageName() + ".ACTION_USB_PERMISSION");
    }

    /** The user allows the request: permission is held and the PendingIntent's broadcast is sent. */
    static void allow(UsbDevice device, Intent request) throws Exception {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(app(), 0, request,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        pendingIntent.send(app(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle(0);
    }

    /** Attaches the glasses, starts RKGlassDevice and allows both permission requests. */
    static UsbDevice connect(OnGlassDeviceConnectListener listener) throws Exception {
        UsbDevice device = attach(false);
        RKGlassDevice.getInstance().init(listener);
        allow(device, devicePermissionRequest());
        allow(device, sdkPermissionRequest());
        // the SDK reports the connection 10 ms later, RKGlassDevice 200 ms later
        idle(250);
        return device;
    }

    public static void detach(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle(0);
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A key listener that adds each key and slide it hears to events, as "power 1" or "slide forward". */
    public static RKKeyListener keyRecorder(List<String> events) {
        return new RKKeyListener() {
            @Override
            public void onPowerKeyEvent(int type) {
                events.add("power " + type);
            }

            @Override
            public void onTouchKeyEvent(int type) {
                events.add("touch " + type);
            }

            @Override
            public void onBackKeyEvent(int type) {
                events.add("back " + type);
            }

            @Override
            public void onTouchSlideForward() {
                events.add("slide forward");
            }

            @Override
            public void onTouchSlideBack() {
                events.add("slide back");
            }
        };
    }

    /** Waits for the glasses' event thread, running the main looper 10 ms per step. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
            idle(10);
        }
    }

    /** Points the singletons that hold an application at this test's, and drops the old ones. */
    static void start() throws Exception {
        for (Object[] field : new Object[][]{{ContextUtil.class, "sApplication", app()}, {GlassSDK.class, "mInstance", null},
                {UsbConnectHelper.class, "mInstance", null}, {RKUSBConnectManager.class, "instance", null}}) {
            Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, field[2]);
        }
    }

    /** Ends the connection and the key timers. */
    static void stop() {
        RKGlassDevice.getInstance().setRKKeyProcessor(RKKeyProcessor.getInstance());
        RKGlassDevice.getInstance().deInit();
        idle(1000);
    }
}
