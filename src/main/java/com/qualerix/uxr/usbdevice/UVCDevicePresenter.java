/*
 * Passes glass connection and USB-permission-cancel events from RKGlassDevice to a static list of
 * IUsbDeviceListener subscribers. init stores the given listener and adds it to the list. It then
 * builds and initialises the device with the connect listener and attaches the permission
 * listener. Later calls reach the device through getInstance(). All state is static, so every
 * caller shares one list; deInit removes only the listener stored by init and deinitialises the
 * device.
 */
package com.qualerix.uxr.usbdevice;

import android.hardware.usb.UsbDevice;
import android.os.Handler;

import com.qualerix.axr.phone.glassdevice.RKGlassDevice;
import com.qualerix.axr.phone.glassdevice.callback.OnGlassDeviceConnectListener;
import com.qualerix.axr.phone.glassdevice.callback.OnUSBDevicePermissionListener;
import com.qualerix.unitycallbridge.log.LogX;

import java.util.ArrayList;
import java.util.List;

public class UVCDevicePresenter {

    /**
     * Holds the listener from the latest init; deInit removes this one entry, so listeners added
     * through addUSBDeviceListener remain.
     */
    private static IUsbDeviceListener mUsbDeviceListener;
    private static Handler mainHandler = new Handler();
    /**
     * A plain ArrayList with no duplicate check, so a listener added twice (for example by calling
     * init twice with it) receives each event twice.
     */
    private static List<IUsbDeviceListener> listeners = new ArrayList<>();

    /**
     * A connect event fans out to every listener as (true, device); a disconnect event fans out as
     * (false, null).
     */
    static OnGlassDeviceConnectListener mOnGlassDevConListener = new OnGlassDeviceConnectListener() {
        @Override
        public void onGlassDeviceConnected(UsbDevice usbDevice) {
            LogX.i("onGlassConnected");
            if (listeners != null && listeners.size() !=0) {
                for (IUsbDeviceListener l : listeners) {
                    l.onGlassConnected(true, usbDevice);
                }
            }
        }

        @Override
        public void onGlassDeviceDisconnected() {
            LogX.i("onGlassDisconnected");
            if (listeners != null && listeners.size() !=0) {
                for (IUsbDeviceListener l : listeners) {
                    l.onGlassConnected(false, null);
                }
            }
        }
    };

    /**
     * Only a cancel is forwarded to listeners; a confirmed permission produces no callback here.
     */
    static OnUSBDevicePermissionListener mOnUSBPermiListener = new OnUSBDevicePermissionListener() {

        @Override
        public void onUSBDevicePermissionConfirm(UsbDevice usbDevice) {

        }

        @Override
        public void onUSBDevicePermissionCanceled(UsbDevice usbDevice) {
            LogX.i("onUSBPermissionCanceled");
            if (listeners != null && listeners.size() !=0) {
                for (IUsbDeviceListener l : listeners) {
                    l.onUSBPermissionCanceled();
                }
            }
        }
    };

    /**
     * A null listener returns before anything else, so the device is neither built nor
     * initialised.
     */
    public static void init(IUsbDeviceListener listener) {
        if (listener == null) {
            return;
        } else {
            mUsbDeviceListener = listener;
        }
        // The listener is added before the device is initialised, so it is already in the list
        // when the device first reports a connection.
        addUSBDeviceListener(mUsbDeviceListener);
        RKGlassDevice.RKGlassDeviceBuilder.buildRKGlassDevice()
                .withGlassSensorEvent(null)
                .withRKKeyListener(null)
                .build()
                .init(mOnGlassDevConListener);
        RKGlassDevice.getInstance().setUSBDevicePermissionCallback(mOnUSBPermiListener);
    }

    public interface IUsbDeviceListener {
        void onGlassConnected(boolean connect, UsbDevice usbDevice);
        void onUSBPermissionCanceled();
    }

    /**
     * The result arrives only through the permission listener set in init, which calls
     * onUSBPermissionCanceled on every registered listener.
     */
    public static void requestUSBPermission(IUsbDeviceListener listener) {
        RKGlassDevice.getInstance().requestUSBDevicePermission();
    }

    public static void addUSBDeviceListener(IUsbDeviceListener listener) {
        listeners.add(listener);
    }

    public static void removeUSBDeviceListener(IUsbDeviceListener listener) {
        listeners.remove(listener);
    }

    public static void deInit() {
        removeUSBDeviceListener(mUsbDeviceListener);
        RKGlassDevice.getInstance().deInit();
    }
}
