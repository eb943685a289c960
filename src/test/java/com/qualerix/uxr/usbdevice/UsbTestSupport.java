package com.qualerix.uxr.usbdevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.qualerix.unitycallbridge.UnityCallBridge;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the glasses and camera tests: Unity's activity and commands, a USB device on the
 * phone's port, and waiting for the device threads.
 */
public final class UsbTestSupport {
    public static final int HID = 3;
    public static final int VIDEO = 14;

    private UsbTestSupport() {
    }

    /** The activity Unity runs in, as UnityPlayer.currentActivity. */
    public static Activity startUnityActivity() {
        UnityPlayer.sentMessages.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /** Sends Unity's command "Service.method" with name/value argument pairs; returns its answer. */
    public static Object unity(String name, String... nameValues) {
        JsonArray args = new JsonArray();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            args.add(UnityCallBridge.createParam(nameValues[i], nameValues[i + 1]));
        }
        JsonObject command = new JsonObject();
        command.addProperty("name", name);
        command.add("args", args);
        command.add("callback", new JsonObject());
        command.getAsJsonObject("callback").addProperty("name", "Unity");
        command.getAsJsonObject("callback").addProperty("method", "On" + name);
        return UnityCallBridge.onUnityCall(command.toString());
    }

    /** Plugs a device of the glasses' vendor (1234) into the phone, with the interface classes given. */
    public static UsbDevice attach(String product, int productId, boolean granted, int... interfaceClasses) {
        UsbInterface[] interfaces = new UsbInterface[interfaceClasses.length];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, "interface" + i, interfaceClasses[i], 0, 0);
            interfaces[i].setEndpoints(new Parcelable[0]);
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "configuration", 0, 0);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + productId, 1234, productId, 0, 0, 0,
                "Qualerix", product, "1.0", new UsbConfiguration[]{configuration}, "SN" + productId,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN" + productId;
                    }
                });
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    public static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Lets time pass (the device threads' delayed work runs on Robolectric's clock) until the
     * condition holds, for at most ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
