/*
 * Builds a fixed CardboardDevice.DeviceParams message for the RG-cyclopsX_Vision2 model from
 * constants and passes its serialized bytes to CardboardParamsUtils.writeDeviceParams. build()
 * reads nothing but these constants, so repeated calls give equal messages, and SaveDeviceParams
 * can be called any number of times with the same values passed each time.
 */
package com.google.cardboard.sdk.deviceparams;

import android.content.Context;

import com.google.cardboard.proto.CardboardDevice;
import com.google.cardboard.sdk.qrcode.CardboardParamsUtils;

/**
 * Fixed params for RG-cyclopsX_Vision2. The geometry and FOV values equal QualerixGlass3DeviceParams
 * and QualerixRGcrownDeviceParams; only the model string differs from the latter.
 */
public final class RokidcyclopsXDeviceParams {

  public static final String RokidcyclopsX_VENDOR = "QUALERIX";
  public static final String RokidcyclopsX_MODEL = "RG-cyclopsX_Vision2";
  public static final CardboardDevice.DeviceParams.ButtonType RokidcyclopsX_PRIMARY_BUTTON_TYPE =
      CardboardDevice.DeviceParams.ButtonType.MAGNET;
  public static final float RokidcyclopsX_SCREEN_TO_LENS_DISTANCE = 0.11f;
  public static final float RokidcyclopsX_INTER_LENS_DISTANCE = 0.08f;
  public static final CardboardDevice.DeviceParams.VerticalAlignmentType
      RokidcyclopsX_VERTICAL_ALIGNMENT_TYPE =
      CardboardDevice.DeviceParams.VerticalAlignmentType.BOTTOM;
  public static final float RokidcyclopsX_TRAY_TO_LENS_CENTER_DISTANCE = 0.0255f;
  public static final float[] RokidcyclopsX_DISTORTION_COEFFS = {0.0f, 0.0f};
  /**
   * These are the same four angles, in the same order, as in QualerixGlass3DeviceParams, and
   * build() adds them unchanged as left-eye FOV angles.
   */
  public static final float[] RokidcyclopsX_FOV_ANGLES = {21.0f, 21.0f, 12.0f, 12.0f};


  /**
   * Builds before writing, so the bytes always match the constants above.
   */
  public static void SaveDeviceParams(Context context) {
    byte[] params = build().toByteArray();
    CardboardParamsUtils.writeDeviceParams(params, context);
  }

  /**
   * Two zero distortion coefficients and four angles go into the repeated fields in array order.
   */
  public static CardboardDevice.DeviceParams build() {
    CardboardDevice.DeviceParams.Builder deviceParamsBuilder =
        CardboardDevice.DeviceParams.newBuilder();
    deviceParamsBuilder.setVendor(RokidcyclopsX_VENDOR)
        .setModel(RokidcyclopsX_MODEL)
        .setPrimaryButton(RokidcyclopsX_PRIMARY_BUTTON_TYPE)
        .setScreenToLensDistance(RokidcyclopsX_SCREEN_TO_LENS_DISTANCE)
        .setInterLensDistance(RokidcyclopsX_INTER_LENS_DISTANCE)
        .setVerticalAlignment(RokidcyclopsX_VERTICAL_ALIGNMENT_TYPE)
        .setTrayToLensDistance(RokidcyclopsX_TRAY_TO_LENS_CENTER_DISTANCE);
    for (float coeff : RokidcyclopsX_DISTORTION_COEFFS) {
      deviceParamsBuilder.addDistortionCoefficients(coeff);
    }
    for (float coeff : RokidcyclopsX_FOV_ANGLES) {
      deviceParamsBuilder.addLeftEyeFieldOfViewAngles(coeff);
    }

    return deviceParamsBuilder.build();
  }
}
