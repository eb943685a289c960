/*
 * Builds one fixed CardboardDevice.DeviceParams message from compile-time constants and hands its
 * serialized bytes to CardboardParamsUtils.writeDeviceParams. Nothing is read from the device or
 * from stored state, so each build() call yields an equal message, and SaveDeviceParams passes the
 * same values on every call.
 */
package com.google.cardboard.sdk.deviceparams;

import android.content.Context;

import com.google.cardboard.proto.CardboardDevice;
import com.google.cardboard.sdk.qrcode.CardboardParamsUtils;

public final class QualerixGlass3DeviceParams {

  public static final String ROKIDGLASS3_VENDOR = "Google, Inc.";
  public static final String ROKIDGLASS3_MODEL = "Cardboard v1";
  public static final CardboardDevice.DeviceParams.ButtonType ROKIDGLASS3_PRIMARY_BUTTON_TYPE =
      CardboardDevice.DeviceParams.ButtonType.MAGNET;
  public static final float ROKIDGLASS3_SCREEN_TO_LENS_DISTANCE = 0.11f;
  public static final float ROKIDGLASS3_INTER_LENS_DISTANCE = 0.08f;
  public static final CardboardDevice.DeviceParams.VerticalAlignmentType
      ROKIDGLASS3_VERTICAL_ALIGNMENT_TYPE =
      CardboardDevice.DeviceParams.VerticalAlignmentType.BOTTOM;
  public static final float ROKIDGLASS3_TRAY_TO_LENS_CENTER_DISTANCE = 0.0255f;
  public static final float[] ROKIDGLASS3_DISTORTION_COEFFS = {0.0f, 0.0f};
  /**
   * Appended in array order as the left-eye field-of-view angles, so the two 21s come before the
   * two 12s.
   */
  public static final float[] ROKIDGLASS3_FOV_ANGLES = {21.0f, 21.0f, 12.0f, 12.0f};


  /**
   * Builds the message afresh and writes it in one step, with no caching between calls.
   */
  public static void SaveDeviceParams(Context context) {
    byte[] params = build().toByteArray();
    CardboardParamsUtils.writeDeviceParams(params, context);
  }

  /**
   * Returns a new message per call; scalar fields come straight from the constants, and the
   * repeated fields get two zero coefficients and four angles.
   */
  public static CardboardDevice.DeviceParams build() {
    CardboardDevice.DeviceParams.Builder deviceParamsBuilder =
        CardboardDevice.DeviceParams.newBuilder();
    deviceParamsBuilder.setVendor(ROKIDGLASS3_VENDOR)
        .setModel(ROKIDGLASS3_MODEL)
        .setPrimaryButton(ROKIDGLASS3_PRIMARY_BUTTON_TYPE)
        .setScreenToLensDistance(ROKIDGLASS3_SCREEN_TO_LENS_DISTANCE)
        .setInterLensDistance(ROKIDGLASS3_INTER_LENS_DISTANCE)
        .setVerticalAlignment(ROKIDGLASS3_VERTICAL_ALIGNMENT_TYPE)
        .setTrayToLensDistance(ROKIDGLASS3_TRAY_TO_LENS_CENTER_DISTANCE);
    for (float coeff : ROKIDGLASS3_DISTORTION_COEFFS) {
      deviceParamsBuilder.addDistortionCoefficients(coeff);
    }
    for (float coeff : ROKIDGLASS3_FOV_ANGLES) {
      deviceParamsBuilder.addLeftEyeFieldOfViewAngles(coeff);
    }

    return deviceParamsBuilder.build();
  }
}
