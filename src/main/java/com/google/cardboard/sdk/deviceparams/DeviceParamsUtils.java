package com.google.cardboard.sdk.deviceparams;

import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import com.qualerix.axr.phone.glassdevice.util.RKDeviceUtil;

/** Tells the Qualerix glasses models apart by vendor id and product name. */
public final class DeviceParamsUtils {

  /** Vendor id of the Qualerix glasses. */
  private static final int RK_VENDOR_ID = 0x04D2;

  public static boolean isRKUsbGlass(UsbDevice device) {
    return device.getVendorId() == RK_VENDOR_ID;
  }

  /** Glass II (also named Kenobi). */
  public static boolean isRKGlassVision2(UsbDevice device) {
    return nameStartsWith(device, RKDeviceUtil.PRODUCT_GLASSII_NAME_HEADER2)
        || nameStartsWith(device, RKDeviceUtil.PRODUCT_GLASSII_NAME_HEADER1);
  }

  /** Air, Air Pro and Air Pro+. */
  public static boolean isRKGlassAir(UsbDevice device) {
    return nameStartsWith(device, RKDeviceUtil.PRODUCT_AIR_NAME_HEADER);
  }

  /** Air Pro+. */
  public static boolean isRKGlassAirPP(UsbDevice device) {
    return nameStartsWith(device, RKDeviceUtil.PRODUCT_QUALERIX_AIRPRO2);
  }

  /** Any other Qualerix glasses, which take the Air params. */
  public static boolean isRKGlassShiya(UsbDevice device) {
    return nameStartsWith(device, RKDeviceUtil.PRODUCT_QUALERIX_GLASS_NAME_HEADER)
        && !isRKGlassAir(device) && !isRKGlassMax(device);
  }

  /** Max and Max Pro. */
  public static boolean isRKGlassMax(UsbDevice device) {
    return nameStartsWith(device, RKDeviceUtil.PRODUCT_QUALERIX_MAX);
  }

  private static boolean nameStartsWith(UsbDevice device, String prefix) {
    return isRKUsbGlass(device) && !TextUtils.isEmpty(device.getProductName())
        && device.getProductName().startsWith(prefix);
  }
}
