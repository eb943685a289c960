/*
 * Builds a fixed CardboardDevice.DeviceParams message for the RG-crown model from constants and
 * passes its serialized bytes to CardboardParamsUtils.writeDeviceParams. Because build() reads
 * only these constants, every call returns an equal message. A change to one of these values has
 * to be repeated in QualerixGlass3DeviceParams and RokidcyclopsXDeviceParams if their geometry is
 * to stay equal.
 */
package com.google.cardboard.sdk.deviceparams;

import android.content.Context;

import com.google.cardboard.proto.CardboardDevice;
import com.google.cardboard.sdk.qrcode.CardboardParamsUtils;

/**
 * Fixed params for RG-crown. The geometry and FOV values equal QualerixGlass3DeviceParams; only
 * vendor ("QUALERIX", upper case) and model differ.
 */
public final class QualerixRGcrownDeviceParams {

  public static final String Rokidcrown_VENDOR = "QUALERIX";
  public static final String Rokidcrown_MODEL = "RG-crown";
  public static final CardboardDevice.DeviceParams.ButtonType Rokidcrown_PRIMARY_BUTTON_TYPE =
      CardboardDevice.DeviceParams.ButtonType.MAGNET;
  public static final float Rokidcrown_SCREEN_TO_LENS_DISTANCE = 0.11f;
  public static final float Rokidcrown_INTER_LENS_DISTANCE = 0.08f;
  public static final CardboardDevice.DeviceParams.VerticalAlignmentType
      Rokidcrown_VERTICAL_ALIGNMENT_TYPE =
      CardboardDevice.DeviceParams.VerticalAlignmentType.BOTTOM;
  public static final float Rokidcrown_TRAY_TO_LENS_CENTER_DISTANCE = 0.0255f;
  public static final float[] Rokidcrown_DISTORTION_COEFFS = {0.0f, 0.0f};
  /**
   * Four angles, the same count that QualerixCustomDeviceParams keeps when it copies angles from a
   * parsed message.
   */
  public static final float[] Rokidcrown_FOV_ANGLES = {21.0f, 21.0f, 12.0f, 12.0f};


  /**
   * Serializes the result of build() and hands the bytes on; no other state is consulted.
   */
  public static void SaveDeviceParams(Context context) {
    byte[] params = build().toByteArray();
    CardboardParamsUtils.writeDeviceParams(params, context);
  }

  /**
   * Builds a new message per call, with two zero distortion coefficients and the four angles in
   * array order.
   */
  public static CardboardDevice.DeviceParams build() {
    CardboardDevice.DeviceParams.Builder deviceParamsBuilder =
        CardboardDevice.DeviceParams.newBuilder();
    deviceParamsBuilder.setVendor(Rokidcrown_VENDOR)
        .setModel(Rokidcrown_MODEL)
        .setPrimaryButton(Rokidcrown_PRIMARY_BUTTON_TYPE)
        .setScreenToLensDistance(Rokidcrown_SCREEN_TO_LENS_DISTANCE)
        .setInterLensDistance(Rokidcrown_INTER_LENS_DISTANCE)
        .setVerticalAlignment(Rokidcrown_VERTICAL_ALIGNMENT_TYPE)
        .setTrayToLensDistance(Rokidcrown_TRAY_TO_LENS_CENTER_DISTANCE);
    for (float coeff : Rokidcrown_DISTORTION_COEFFS) {
      deviceParamsBuilder.addDistortionCoefficients(coeff);
    }
    for (float coeff : Rokidcrown_FOV_ANGLES) {
      deviceParamsBuilder.addLeftEyeFieldOfViewAngles(coeff);
    }

    return deviceParamsBuilder.build();
  }
}
