/*
 * Shares one USB glasses camera among any number of listeners through static state. init sets up
 * RKGlassCamera, registers one preview-frame listener and a camera callback that starts 1280x720
 * preview when the camera opens, then adds the given listener. Connect, disconnect,
 * permission-cancel and frame events are fanned out to every listener in the copy-on-write list.
 * Opening and closing are left to the caller through openCamera and closeCamera, and deInit
 * removes only the listener passed to init.
 */
package com.qualerix.uxr.usbdevice;

import android.hardware.usb.UsbDevice;

import com.qualerix.axr.phone.glasscamera.RKGlassCamera;
import com.qualerix.axr.phone.glasscamera.callback.OnGlassCameraConnectListener;
import com.qualerix.axr.phone.glassdevice.callback.OnUSBCameraPermissionListener;
import com.qualerix.unitycallbridge.annotation.UnityMethod;
import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uvc.usb.common.AbstractUVCCameraHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UVCCameraPresenter {

    /**
     * Each event goes to every entry; a listener added twice is called twice, and remove drops one
     * occurrence.
     */
    private static List<IUsbCameraListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Holds only the listener passed to the latest init; deInit removes that one, while listeners
     * added through addUSBCameraListener stay registered.
     */
    private static IUsbCameraListener mUsbCameraListener;

    public static void init(IUsbCameraListener usbCameraListener) {
        // Camera setup comes before the add, so any event delivered before the add completes
        // misses this listener.
        initUSBCamera();
        mUsbCameraListener = usbCameraListener;
        listeners.add(usbCameraListener);
    }

    private static void initUSBCamera() {
        RKGlassCamera.getInstance().init(new OnGlassCameraConnectListener() {
            @Override
            public void onGlassCameraConnected(UsbDevice usbDevice) {
                if (listeners == null || listeners.size() == 0) {
                    return;
                }
                // Iterates a snapshot of the list: a listener added or removed meanwhile, even
                // inside a callback, takes effect from the next event.
                for (IUsbCameraListener listener : listeners) {
                    listener.onGlassCameraConnected(true, usbDevice);
                }
            }

            @Override
            public void onGlassCameraDisconnected() {
                if (listeners == null || listeners.size() == 0) {
                    return;
                }
                for (IUsbCameraListener listener : listeners) {
                    // Disconnect is reported through the same method, with false and a null
                    // device.
                    listener.onGlassCameraConnected(false, null);
                }
            }
        });

        LogX.i("addOnPreviewFrameListener");
        // This single preview listener serves all of the registered listeners.
        RKGlassCamera.getInstance().addOnPreviewFrameListener(mPreViewResultListener);
        RKGlassCamera.getInstance().setCameraCallback(new RKGlassCamera.QualerixCameraCallback() {
            @Override
            public void onOpen() {
                // Preview size is fixed at 1280x720 here; the listeners learn the actual size with
                // each frame.
                RKGlassCamera.getInstance().startPreview(null,
                        1280, 720);
            }

            @Override
            public void onClose() {

            }

            @Override
            public void onStartPreview() {

            }

            @Override
            public void onStopPreview() {

            }

            @Override
            public void onStartRecording() {

            }

            @Override
            public void onStopRecording() {

            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Unlike most of this class, this method needs an instance. A confirmed permission triggers
     * nothing here; only a cancellation is fanned out to the listeners.
     */
    public void requestUSBCameraUSBPermission() {
        RKGlassCamera.getInstance().setUSBCameraPermissionCallback(new OnUSBCameraPermissionListener() {
            @Override
            public void onUSBCameraPermissionConfirmed(UsbDevice usbDevice) {
            }

            @Override
            public void onUSBCameraPermissionCanceled(UsbDevice usbDevice) {
                LogX.i("onGlassCameraPermissionCanceled");
                if (listeners == null || listeners.size() == 0) {
                    return;
                }
                for (IUsbCameraListener listener : listeners) {
                    listener.onGlassCameraPermissionCanceled();
                }
            }
        });
        RKGlassCamera.getInstance().requestUSBCameraPermission();
    }

    public static void addUSBCameraListener(IUsbCameraListener listener) {
        listeners.add(listener);
    }

    public static void removeUSBCameraListener(IUsbCameraListener listener) {
        listeners.remove(listener);
    }

    /**
     * Nothing in this class opens the camera on its own, so the owner calls this after a connect
     * to reach the onOpen preview start.
     */
    public static void openCamera() {
        RKGlassCamera.getInstance().openCamera();
    }

    public static void closeCamera() {
        RKGlassCamera.getInstance().closeCamera();
    }

    /**
     * Removes the init listener first, then the frame listener, then deinitializes the camera.
     * Called before any init, it removes nothing from the list, since mUsbCameraListener is still
     * null.
     */
    public static void deInit() {
        listeners.remove(mUsbCameraListener);
        RKGlassCamera.getInstance().removeOnPreviewFrameListener(mPreViewResultListener);
        RKGlassCamera.getInstance().deInit();
    }

    static AbstractUVCCameraHandler.OnPreViewResultListener mPreViewResultListener =
            (data, time) -> {
                // Logs the array reference, not its contents, once per frame.
                LogX.i("camera data = " + data);
                if (listeners == null || listeners.size() == 0) {
                    return;
                }
                for (IUsbCameraListener listener : listeners) {
                    // Width and height are read from the camera for each frame and each listener,
                    // so every listener gets the current preview size.
                    listener.onData(data, RKGlassCamera.getInstance().getPreviewWidth(), RKGlassCamera.getInstance().getPreviewHeight());
                }
            };

    public interface IUsbCameraListener {

        void onGlassCameraPermissionCanceled();

        void onGlassCameraConnected(boolean isConnected, UsbDevice usbDevice);

        void onData(byte[] data, int width, int height);
    }

    @UnityMethod
    public static int getPreviewWidth() {
        return RKGlassCamera.getInstance().getPreviewWidth();
    }

    @UnityMethod
    public static int getPreviewHeight() {
        return RKGlassCamera.getInstance().getPreviewHeight();
    }

}
