/*
 * Scans the USB devices that UsbManager reports and matches them against Qualerix glasses.
 * isUSBGlassExists only reports whether any device passes DeviceParamsUtils.isRKUsbGlass.
 * saveUsbDevicePara runs a chain of model checks on each device and calls the matching
 * CardboardParamsUtils save helper. getQualerixUsbDevice returns the first device whose vendor ID
 * equals Constant.QUALERIX_USB_VENDOR_ID, and getQualerixGlassName reads that device's product
 * name.
 */
package com.google.cardboard.sdk.deviceparams;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.google.cardboard.sdk.qrcode.CardboardParamsUtils;
import com.qualerix.axr.phone.glassdevice.Constant;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Helpers that pick Qualerix glasses out of the UsbManager device list, which only lists devices
 * attached at call time.
 */
public final class QualerixGlassUsbDeviceParams {

  public static final String TAG = "xrGlass";

  /**
   * The loop continues after a match so that every device gets logged; the result is true if at
   * least one device matched.
   */
  public static boolean isUSBGlassExists(Context context) {
    Log.d(TAG, "-xr- usb isUSBGlassExists() ? ");
    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
    boolean result = false;
    while (deviceIterator.hasNext()) {
      UsbDevice device = deviceIterator.next();
      Log.d(TAG,
          "-xr- usb device, vid = " + device.getVendorId() + ", pid = " + device.getProductId()
              + device.getProductName());
      if (DeviceParamsUtils.isRKUsbGlass(device)) {
        result = true;
        Log.d(TAG,
            "  -xr- rk Glass exists, vid = " + device.getVendorId() + ", pid = "
                + device.getProductId());
      } else {
        Log.d(TAG,
            "  -xr- usb device ???, vid = " + device.getVendorId() + ", pid = "
                + device.getProductId());
      }
    }
    return result;
  }

  /**
   * Returns true if any device matched a model check. Each matching device triggers its own save
   * call, in HashMap iteration order, which is not defined.
   */
  public static boolean saveUsbDevicePara(Context context) {
    Log.d(TAG, "-xr- usb saveUsbDevicePara()");
    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
    boolean result = false;
    while (deviceIterator.hasNext()) {
      UsbDevice device = deviceIterator.next();
      Log.d(TAG,
          "-xr- usb device, vid = " + device.getVendorId() + ", pid = " + device.getProductId());
      // The checks run in this order and the first that passes wins, so a device passing more than
      // one is handled by the earliest branch.
      if (DeviceParamsUtils.isRKGlassVision2(device)) {
        Log.d(TAG,
            "  -xr- rk Glass3 exist, vid = " + device.getVendorId() + ", pid = "
                + device.getProductId());
        result = true;
        CardboardParamsUtils.saveDeviceParams4RKGlass3(context);
      } else if (DeviceParamsUtils.isRKGlassAir(device) || DeviceParamsUtils.isRKGlassAirPP(
          device)) {
        Log.d(TAG,
            "  -xr- rk Glass air exists, vid = " + device.getVendorId() + ", pid = "
                + device.getProductId());
        result = true;
        // Air and AirPP devices use the same Shiya save helper as the branch below.
        CardboardParamsUtils.saveDeviceParams4RKGlassShiya(context);
      } else if (DeviceParamsUtils.isRKGlassShiya(device)) {
        Log.d(TAG,
            "  -xr- rk Glass shiya exists, vid = " + device.getVendorId() + ", pid = "
                + device.getProductId());
        result = true;
        CardboardParamsUtils.saveDeviceParams4RKGlassShiya(context);
      } else if (DeviceParamsUtils.isRKGlassMax(device)) {
        Log.d(TAG,
            "  -xr- rk Glass max exists, vid = " + device.getVendorId() + ", pid = "
                + device.getProductId());
        result = true;
        CardboardParamsUtils.saveDeviceParams4RKGlassMax(context);
      } else {
        Log.d(TAG,
            "  -xr- usb device ???, vid = " + device.getVendorId() + ", pid = "
                + device.getProductId());
      }
    }
    return result;
  }

  /**
   * Returns an empty string, not null, when no matching device is found or context is null.
   */
  public static String getQualerixGlassName(Context context) {
    Log.d(TAG, "-xr- getQualerixGlassName");
    UsbDevice usbDevice = getQualerixUsbDevice(context);
    String productName = "";
    if (usbDevice != null) {
      productName = usbDevice.getProductName();
    }
    return productName;
  }

  /**
   * Returns null when context is null or no device carries the Qualerix vendor ID. The product ID
   * is not checked, so the first match in iteration order is returned.
   */
  public static UsbDevice getQualerixUsbDevice(Context context) {
    Log.d(TAG, "-xr- getQualerixUsbDevice");
    if (context == null) {
      Log.e(TAG, "-xr- context is null");
      return null;
    }
    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
    while (deviceIterator.hasNext()) {
      UsbDevice device = deviceIterator.next();
      Log.d(TAG, "-xr- vendorId: " + device.getVendorId());
      Log.d(TAG, "-xr- productId: " + device.getProductId());
      Log.d(TAG, "-xr- productName: " + device.getProductName());
      if (device.getVendorId() == Constant.QUALERIX_USB_VENDOR_ID) {
        return device;
      }
    }

    return null;
  }
}
