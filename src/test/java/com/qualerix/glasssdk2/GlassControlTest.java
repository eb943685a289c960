/*
 * Checks GlassControl on the glasses set up by glasses() and connect. Injected key, joystick,
 * mouse and touch input is read back as the last HID report sent, and the other control calls
 * return the glasses' answers. Pausing hides the connection from new listeners, and
 * UsbConnectHelper asks permission for one device at a time. Each test connects its own control,
 * and tearDown releases it.
 */
package com.qualerix.glasssdk2;

import static com.qualerix.glasssdk2.GlassUsb.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.qualerix.glasssdk2.standin.GlassesStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class GlassControlTest {
    private GlassControl control;

    @After
    public void tearDown() throws Exception {
        control.Release();
    }

    @Test
    public void injectedInputReachesTheGlassesAsHidReports() throws Exception {
        control = connect(glasses(), null);

        // The first byte follows the injecting method: 1 for keys, 3 joystick, 2 mouse, 4 touch.
        // Key up sends the same report with the usage cleared.
        assertTrue(control.injectKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // the key goes as its HID usage: A is 0x04
        assertArrayEquals(new byte[]{1, 0, 0, 0x04, 0, 0, 0, 0}, GlassesStandIn.lastReport());
        control.injectKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0, 0, 0}, GlassesStandIn.lastReport());

        assertTrue(control.injectJoystickEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1)));
        assertArrayEquals(new byte[]{3, (byte) 0x80, 0, 8, 0, 0, 0, 0}, GlassesStandIn.lastReport());
        // Each joystick report carries only the latest button. Pressing MODE without releasing R1
        // drops the 0x80 bit, and the fourth byte stays 8 until DPAD_DOWN_LEFT sets it to 5.
        control.injectJoystickEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE));
        assertArrayEquals(new byte[]{3, 0, 0x10, 8, 0, 0, 0, 0}, GlassesStandIn.lastReport());
        control.injectJoystickEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN_LEFT));
        assertArrayEquals(new byte[]{3, 0, 0, 5, 0, 0, 0, 0}, GlassesStandIn.lastReport());

        assertTrue(control.injectMouseEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300.7f, 20f, 0)));
        // The bytes match the coordinates truncated and cast to byte: 300.7 becomes 300, which
        // wraps to 44, and 200 later reads as -56. The second byte is 2 for move and 1 for up.
        assertArrayEquals(new byte[]{2, 2, 44, 20, 0}, GlassesStandIn.lastReport());
        control.injectMouseEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200f, 1f, 0));
        assertArrayEquals(new byte[]{2, 1, -56, 1, 0}, GlassesStandIn.lastReport());

        View view = new View(app());
        view.layout(0, 0, 1080, 1920);
        // In a 1080 by 1920 view, 540 and 480 are 0.5 and 0.25. The expected little-endian pairs
        // 0x0400 and 0x0200 are those fractions times 2048, x before y.
        assertTrue(control.injectMotionEvent(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540f, 480f, 0)));
        byte[] touch = GlassesStandIn.lastReport();
        assertEquals(44, touch.length);
        assertArrayEquals(new byte[]{4, 1, 0, 0x00, 0x04, 0x00, 0x02, 0x30, 0x30}, Arrays.copyOf(touch, 9));
        assertArrayEquals(new byte[]{1, 0, 1}, Arrays.copyOfRange(touch, 41, 44));
        // Without a view the coordinates are read as fractions: 0.25 and 0.5 give 0x0200 and
        // 0x0400. The second byte is 1 for down and 0 for up.
        control.injectMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0.25f, 0.5f, 0));
        touch = GlassesStandIn.lastReport();
        assertArrayEquals(new byte[]{4, 0, 0, 0x00, 0x02, 0x00, 0x04, 0x30, 0x30}, Arrays.copyOf(touch, 9));
        assertArrayEquals(new byte[]{2, 0, 1}, Arrays.copyOfRange(touch, 41, 44));
    }

    @Test
    public void otherControlCallsReachTheGlasses() throws Exception {
        UsbDevice glasses = glasses();
        control = connect(glasses, null);
        assertTrue(control.SetDisplayTimeout(30));
        assertEquals(1, control.GetPermission());
        assertEquals("1.0.3", control.GetDpVersion());
        assertEquals("locked", control.GetDpStatus());
        assertTrue(control.SyncTimeStamp());
        assertTrue(control.SwitchToUpdateMode(glasses));
        // the glasses accept no unlock key
        assertFalse(control.Unlock("9f3c2a71"));
    }

    @Test
    public void sdkPausedByItsLastUserTellsNewListenersOfNoConnectionUntilResumed() throws Exception {
        UsbDevice glasses = glasses();
        control = connect(glasses, null);
        // Pausing the SDK's only user suspends it, so a listener registered now hears no
        // connection.
        control.onPause();
        List<String> status = new CopyOnWriteArrayList<>();
        GlassStatusListener listener = new GlassStatusListener() {
            @Override
            public void onConnect() {
                status.add("connected");
            }
        };
        GlassSDK.getInstance(app()).registerListener(listener);
        idle(20);
        assertEquals(List.of(), status);
        // After resuming, answering the glasses' permission with allow brings the single
        // onConnect.
        control.onResume();
        allow(glasses);
        idle(20);
        assertEquals(List.of("connected"), status);
        GlassSDK.getInstance(app()).unRegisterListener(listener);
    }

    /**
     * Builds a listener for one vendor and product id that logs into the shared heard list, so
     * attaches, refusals and connects can be checked in one order.
     */
    private static UsbConnectListener usbListener(int vendorId, int productId, String name, List<String> heard) {
        return new UsbConnectListener(vendorId, productId) {
            @Override
            public void onConnect(UsbDevice device) {
                heard.add(name + " connected");
            }
        };
    }

    @Test
    public void usbPermissionIsAskedOneDeviceAtATimeAndWaitingListenersJoinAfterIt() throws Exception {
        UsbDevice glasses = glasses();
        control = connect(glasses, null);
        detach(glasses);
        // another screen takes the helper as well: each broadcast is still heard once
        UsbConnectHelper helper = UsbConnectHelper.getInstance(app());
        List<String> heard = new CopyOnWriteArrayList<>();
        helper.setRecieveListener(new UsbConnectHelper.onUsbRecieveListener() {
            @Override
            public void onUsbAttached(UsbDevice device) {
                heard.add("attached " + device.getVendorId());
            }

            @Override
            public void onUsbDetached(UsbDevice device) {
            }

            @Override
            public void onUsbPermissionDenied(UsbDevice device) {
                heard.add("denied " + device.getVendorId());
            }
        });
        helper.register(usbListener(1155, 0, "loader", heard));
        UsbDevice loader = dfuLoader();
        attach(loader);
        // the glasses come while the loader's request is out, and two listeners register: all wait
        attach(glasses);
        helper.register(usbListener(0x0BDA, 0, "reader", heard));
        helper.register(usbListener(0x04D2, 0x162E, "glasses", heard));
        allow(loader);
        // the glasses' request follows the loader's answer and is the one out now
        Field asking = UsbConnectHelper.class.getDeclaredField("mRequestPermissionInProcess");
        asking.setAccessible(true);
        // Reads the private flag by reflection: true means the glasses' request is now
        // outstanding.
        assertTrue(((AtomicBoolean) asking.get(helper)).get());
        // both leave and the glasses' request ends refused; the waiting listeners join, though the
        // first of them has no device
        detach(loader);
        detach(glasses);
        // Ends the glasses' request as refused, which logs "denied 1234", since 0x04D2 is 1234. No
        // 0x0BDA device is ever attached, and "reader" never logs.
        helper.requestPermissionDone(glasses, false);
        attach(glasses);
        allow(glasses);
        assertEquals(List.of("attached 1155", "attached 1234", "loader connected", "denied 1234", "attached 1234",
                "glasses connected"), heard);
    }
}
