package com.qualerix.glasssdk2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.qualerix.axr.phone.glassdevice.GlassesTestHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * The USB world of glasssdk2's tests: plugs the stand-in glasses (or their DFU loader) into
 * Robolectric's USB shadows and answers UsbConnectHelper's permission requests with the broadcast
 * their PendingIntent names, as the system does.
 */
final class GlassUsb {
    private GlassUsb() {
    }

    static Application app() {
        return GlassesTestHelper.app();
    }

    static UsbDevice device(int vendorId, int productId, String name, int interfaceClass) {
        UsbInterface usbInterface = new UsbInterface(0, 0, name, interfaceClass, 0, 0);
        usbInterface.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, name, 0, 100);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (vendorId & 7), vendorId, productId, 0, 0, 0,
                "Qualerix", name, "1.0", new UsbConfiguration[]{configuration}, "QX2026A00017",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "QX2026A00017";
                    }
                });
    }

    static UsbDevice glasses() {
        return device(0x04D2, 0x162E, "Qualerix Air", UsbConstants.USB_CLASS_HID);
    }

    static UsbDevice dfuLoader() {
        return device(1155, 57105, "DFU", UsbConstants.USB_CLASS_APP_SPEC);
    }

    /** Plugs the device in; the system broadcasts the attachment. */
    static void attach(UsbDevice device) {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle(0);
    }

    static void detach(UsbDevice device) {
        GlassesTestHelper.detach(device);
    }

    /** The user allows UsbConnectHelper's request for the device. */
    static void allow(UsbDevice device) throws Exception {
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
        PendingIntent.getBroadcast(app(), 0, new Intent(app().getPackageName() + ".ACTION_USB_PERMISSION"),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE)
                .send(app(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle(0);
    }

    /**
     * Drops the singletons that hold an earlier test's application, attaches the glasses, opens a
     * GlassControl on them and allows the request; waits for onConnect.
     */
    static GlassControl connect(UsbDevice glasses, GlassStatusListener listener) throws Exception {
        for (Class<?> singleton : new Class<?>[]{GlassSDK.class, UsbConnectHelper.class}) {
            Field f = singleton.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        shadowOf(usbManager()).addOrUpdateUsbDevice(glasses, false);
        GlassControl control = new GlassControl(app(), listener);
        allow(glasses);
        idle(20);
        return control;
    }

    static void idle(long ms) {
        GlassesTestHelper.idle(ms);
    }

    /** Waits for the glasses' threads, running the main looper 10 ms per step. */
    static void await(BooleanSupplier done) throws InterruptedException {
        GlassesTestHelper.await(done);
    }

    private static UsbManager usbManager() {
        return GlassesTestHelper.usbManager();
    }
}
