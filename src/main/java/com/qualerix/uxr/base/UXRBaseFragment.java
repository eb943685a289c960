/*
 * Unity-facing fragment that registers itself with UnityCallBridge and answers queries about an
 * attached USB device with vendor id QualerixVID. Construction runs BaseFragment's constructor
 * first, which adds the fragment to Unity's activity, then registers this instance. Each query
 * rescans the device list through getQualerixUsbDevice, so answers follow what is plugged in at
 * call time. Models are told apart only by substrings of the product name, and camera support by
 * USB video-class interfaces.
 */
package com.qualerix.uxr.base;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.qualerix.unitycallbridge.UnityCallBridge;
import com.qualerix.unitycallbridge.base.IUnityService;
import com.qualerix.unitycallbridge.log.LogX;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class UXRBaseFragment extends BaseFragment implements IUnityService {
    public static final int QualerixVID = 1234;
    /**
     * Model names are matched with contains, so "Qualerix Air Pro" also matches "Qualerix Air
     * Pro+", and "Qualerix Max" would also match "Qualerix Max Pro".
     */
    public static final String QualerixAirProN = "Qualerix Air Pro";
    public static final String QualerixAirProPlusN = "Qualerix Air Pro+";
    public static final String QualerixMaxN = "Qualerix Max";
    public static final String QualerixMaxProN = "Qualerix Max Pro";

    public UXRBaseFragment(){
        register();
    }

    public void register() {
        // Called from the constructor, so each new instance is handed to the bridge once during
        // construction.
        UnityCallBridge.registerInstance(this);
    }

    /**
     * Returns the first attached device whose vendor id equals QualerixVID, or null when none matches
     * or Unity has no current activity. The map's iteration order is unspecified, so with several
     * matching devices the pick is arbitrary.
     */
    public UsbDevice getQualerixUsbDevice(){
        LogX.i("getQualerixUsbDevice");
        UsbDevice result = null;
        if (UnityPlayer.currentActivity == null){
            LogX.e("UnityPlayer.currentActivity == null");
            return result;
        }
        UsbManager usbManager = (UsbManager) UnityPlayer.currentActivity.getSystemService(Context.USB_SERVICE);
        // The map is keyed by device name; an empty map leaves result null.
        final HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();
        for (String k : deviceHashMap.keySet()) {
            UsbDevice usbDevice = deviceHashMap.get(k);
            // Vendor, product id and name are logged for every device scanned until the first
            // match.
            LogX.i("vendorId: " + usbDevice.getVendorId());
            LogX.i("productId: " + usbDevice.getProductId());
            LogX.i("productName: " + usbDevice.getProductName());
            if (usbDevice.getVendorId() == QualerixVID){
                result = usbDevice;
                break;
            }
        }
        return result;
    }

    public boolean hasUsbCameraInter() {
        LogX.i("hasUsbCameraInter");
        boolean result = false;
        UsbDevice qualerixUsDevice = getQualerixUsbDevice();
        if (qualerixUsDevice == null){
            result = false;
        }else {
            // An Air Pro counts as having a camera even without a class 14 interface; the
            // substring check also matches "Qualerix Air Pro+".
            result = hasUsbCamera(qualerixUsDevice) || qualerixUsDevice.getProductName().contains(QualerixAirProN);
        }
        return result;
    }

    /**
     * Decides camera support from the USB class: a device with no interfaces counts only if its
     * own device class is video (14); otherwise the first interface of class 14 decides. Example:
     * interfaces [audio (1), video (14)] gives true at index 1; zero interfaces and device class 0
     * gives false without entering the loop.
     */
    public boolean hasUsbCamera(UsbDevice usbDevice){
        LogX.i("hasUsbCamera");
        boolean result = false;
        int inter = usbDevice.getInterfaceCount();
        if (inter == 0 && usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO){
            LogX.i("Is Usb Camera");
            result = true;
        }else {
            for (int i = 0; i < inter; i++){
                UsbInterface usbInterface = usbDevice.getInterface(i);
                // getInterface results are checked for null before reading their class.
                if (usbInterface != null && usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO){
                    LogX.i("Is Usb Camera");
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True whenever any device with QualerixVID is attached, whatever the model.
     */
    public boolean isQualerixProductInter() {
        LogX.i("isQualerixProductInter");
        boolean result = false;
        UsbDevice qualerixUsDevice = getQualerixUsbDevice();
        if (qualerixUsDevice == null){
            result = false;
        }else {
            result = true;
        }
        return result;
    }

    public boolean isQualerixMaxProInter() {
        LogX.i("isQualerixMaxProInter");
        boolean result = false;
        UsbDevice qualerixUsDevice = getQualerixUsbDevice();
        if (qualerixUsDevice == null){
            result = false;
        }else {
            // Only names containing "Qualerix Max Pro" match, so a plain "Qualerix Max" returns
            // false here.
            result = qualerixUsDevice.getProductName().contains(QualerixMaxProN);
        }
        return result;
    }

    public boolean isQualerixAirProPlusInter() {
        LogX.i("isQualerixAirProPlusInter");
        boolean result = false;
        UsbDevice qualerixUsDevice = getQualerixUsbDevice();
        if (qualerixUsDevice == null){
            result = false;
        }else {
            // Needs the trailing "+", so a plain "Qualerix Air Pro" returns false.
            result = qualerixUsDevice.getProductName().contains(QualerixAirProPlusN);
        }
        return result;
    }
}
