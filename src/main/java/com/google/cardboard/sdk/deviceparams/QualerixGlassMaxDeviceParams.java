/*
 * Builds a fixed CardboardDevice.DeviceParams message for the Max model from constants and passes
 * its serialized bytes to CardboardParamsUtils.writeDeviceParams. Its fields carry the same
 * QUALERIXGlassShiya_ names as in QualerixGlassAirDeviceParams but are separate constants, so
 * changing a value here leaves the Air class untouched. Each call to build() reads only these
 * constants and returns a new message.
 */
package com.google.cardboard.sdk.deviceparams;

import android.content.Context;

import com.google.cardboard.proto.CardboardDevice;
import com.google.cardboard.sdk.qrcode.CardboardParamsUtils;

/**
 * Fixed params for the Max model. They match QualerixGlassAirDeviceParams except for the model string
 * and the wider FOV angles.
 */
public final class QualerixGlassMaxDeviceParams {

  public static final String QUALERIXGlassShiya_VENDOR = "Qualerix";
  public static final String QUALERIXGlassShiya_MODEL = "Max";
  public static final CardboardDevice.DeviceParams.ButtonType QUALERIXGlassShiya_PRIMARY_BUTTON_TYPE =
      CardboardDevice.DeviceParams.ButtonType.MAGNET;
  public static final float QUALERIXGlassShiya_SCREEN_TO_LENS_DISTANCE = 0.1f;
  public static final float QUALERIXGlassShiya_INTER_LENS_DISTANCE = 0.0652f;
  public static final CardboardDevice.DeviceParams.VerticalAlignmentType
      QUALERIXGlassShiya_VERTICAL_ALIGNMENT_TYPE =
      CardboardDevice.DeviceParams.VerticalAlignmentType.CENTER;
  public static final float QUALERIXGlassShiya_TRAY_TO_LENS_CENTER_DISTANCE = 0.0375f;
  public static final float[] QUALERIXGlassShiya_DISTORTION_COEFFS = {0.0f, 0.0f};
  /**
   * Appended in array order to the left-eye FOV list; each value is larger than the matching Air
   * angle (18.24 and 10.35).
   */
  public static final float[] QUALERIXGlassShiya_FOV_ANGLES = {20.62f, 20.62f, 11.95f, 11.95f};


  /**
   * Rebuilds the message on every call before writing it.
   */
  public static void SaveDeviceParams(Context context) {
    byte[] params = build().toByteArray();
    CardboardParamsUtils.writeDeviceParams(params, context);
  }

  /**
   * The repeated fields get exactly two zero distortion coefficients and four angles, matching the
   * array lengths.
   */
  public static CardboardDevice.DeviceParams build() {
    CardboardDevice.DeviceParams.Builder deviceParamsBuilder =
        CardboardDevice.DeviceParams.newBuilder();
    deviceParamsBuilder.setVendor(QUALERIXGlassShiya_VENDOR)
        .setModel(QUALERIXGlassShiya_MODEL)
        .setPrimaryButton(QUALERIXGlassShiya_PRIMARY_BUTTON_TYPE)
        .setScreenToLensDistance(QUALERIXGlassShiya_SCREEN_TO_LENS_DISTANCE)
        .setInterLensDistance(QUALERIXGlassShiya_INTER_LENS_DISTANCE)
        .setVerticalAlignment(QUALERIXGlassShiya_VERTICAL_ALIGNMENT_TYPE)
        .setTrayToLensDistance(QUALERIXGlassShiya_TRAY_TO_LENS_CENTER_DISTANCE);
    for (float coeff : QUALERIXGlassShiya_DISTORTION_COEFFS) {
      deviceParamsBuilder.addDistortionCoefficients(coeff);
    }
    for (float coeff : QUALERIXGlassShiya_FOV_ANGLES) {
      deviceParamsBuilder.addLeftEyeFieldOfViewAngles(coeff);
    }

    return deviceParamsBuilder.build();
  }
}
