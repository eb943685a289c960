/*
 * Holds one mutable set of headset parameters in static fields, seeded with defaults, and turns it
 * into a CardboardDevice.DeviceParams message. SaveCustomDeviceParams parses a serialized message,
 * copies its fields into the statics, taking the inter-lens distance from its argument instead,
 * and then calls SaveDeviceParams. SaveDeviceParams serializes build() and passes the bytes to
 * CardboardParamsUtils.writeDeviceParams. Because build() reads only the statics, calling it
 * before any SaveCustomDeviceParams yields the starting values, and after that it reflects the
 * latest overwrite.
 */
package com.google.cardboard.sdk.deviceparams;

import android.content.Context;
import android.util.Log;

import com.google.cardboard.proto.CardboardDevice;
import com.google.cardboard.sdk.qrcode.CardboardParamsUtils;
import com.google.protobuf.InvalidProtocolBufferException;

public class QualerixCustomDeviceParams {
  /**
   * Last message parsed by SaveCustomDeviceParams; null until the first successful parse, and
   * never read by build().
   */
  public static CardboardDevice.DeviceParams QualerixCustomDeviceParams;

  public static String QUALERIX_CUSTOM_VENDOR = "Qualerix";
  public static String QUALERIX_CUSTOM_MODEL = "Air";
  public static CardboardDevice.DeviceParams.ButtonType QUALERIX_CUSTOM_PRIMARY_BUTTON_TYPE =
      CardboardDevice.DeviceParams.ButtonType.MAGNET;
  public static float QUALERIX_CUSTOM_SCREEN_TO_LENS_DISTANCE = 0.11f;
  public static float QUALERIX_CUSTOM_INTER_LENS_DISTANCE = 0.123f;
  public static CardboardDevice.DeviceParams.VerticalAlignmentType
      QUALERIX_CUSTOM_VERTICAL_ALIGNMENT_TYPE =
      CardboardDevice.DeviceParams.VerticalAlignmentType.BOTTOM;
  public static float QUALERIX_CUSTOM_TRAY_TO_LENS_CENTER_DISTANCE = 0.0375f;
  public static float[] QUALERIX_CUSTOM_DISTORTION_COEFFS = {0.0f, 0.0f};
  public static float[] QUALERIX_CUSTOM_FOV_ANGLES = {21.0f, 21.0f, 12.0f, 12.0f};

  /**
   * If parseFrom throws, nothing below runs, so every static keeps its prior value and nothing is
   * written. An empty array parses to a message with all fields unset, so vendor and model become
   * empty strings and the distances become 0.
   */
  public static void SaveCustomDeviceParams(Context context, byte[] data, float interLensDistance)
      throws InvalidProtocolBufferException {
    QualerixCustomDeviceParams = CardboardDevice.DeviceParams.parseFrom(data);

    // write data
    QUALERIX_CUSTOM_VENDOR = QualerixCustomDeviceParams.getVendor();
    QUALERIX_CUSTOM_MODEL = QualerixCustomDeviceParams.getModel();
    QUALERIX_CUSTOM_PRIMARY_BUTTON_TYPE = QualerixCustomDeviceParams.getPrimaryButton();
    QUALERIX_CUSTOM_SCREEN_TO_LENS_DISTANCE = QualerixCustomDeviceParams.getScreenToLensDistance();
    // The argument is stored, not the message's own inter-lens distance; the message value is only
    // logged below.
    QUALERIX_CUSTOM_INTER_LENS_DISTANCE = interLensDistance;
    QUALERIX_CUSTOM_VERTICAL_ALIGNMENT_TYPE = QualerixCustomDeviceParams.getVerticalAlignment();
    QUALERIX_CUSTOM_TRAY_TO_LENS_CENTER_DISTANCE = QualerixCustomDeviceParams.getTrayToLensDistance();

    // The loop count comes from the array length (2), not from the message. Extra coefficients are
    // ignored, and one the message lacks is a term its distortion polynomial doesn't have (0).
    int i = 0;
    // Example: a message with one coefficient 0.3 gives {0.3, 0}, and one with three coefficients
    // keeps only the first two.
    for (float temp : QUALERIX_CUSTOM_DISTORTION_COEFFS) {
      QUALERIX_CUSTOM_DISTORTION_COEFFS[i] =
          i < QualerixCustomDeviceParams.getDistortionCoefficientsCount()
              ? QualerixCustomDeviceParams.getDistortionCoefficients(i) : 0f;
      Log.d("QualerixCustom",
          "distortition " + QUALERIX_CUSTOM_DISTORTION_COEFFS[i]);
      i++;
    }
    // The four FOV angles are copied in array order; an angle the message lacks keeps its value.
    int j = 0;
    // The array is changed in place, so a kept angle is whatever the previous call left, not
    // always the initial default. Example from the starting values: a message with two angles of
    // 30 gives {30, 30, 12, 12}.
    for (float temp : QUALERIX_CUSTOM_FOV_ANGLES) {
      if (j < QualerixCustomDeviceParams.getLeftEyeFieldOfViewAnglesCount()) {
        QUALERIX_CUSTOM_FOV_ANGLES[j] = QualerixCustomDeviceParams.getLeftEyeFieldOfViewAngles(j);
      }
      Log.d("QualerixCustom", "fov " + QUALERIX_CUSTOM_FOV_ANGLES[j]);
      j++;
    }
    Log.d("QualerixCustom",
        "Inter LensDistance" + QualerixCustomDeviceParams.getInterLensDistance() + "custom "
            + "interLensDistance" + interLensDistance);
    // This call must come after every static is updated, because build() reads them and the
    // written bytes must carry the new values.
    SaveDeviceParams(context);
  }

  public static void SaveDeviceParams(Context context) {
    byte[] params = build().toByteArray();
    CardboardParamsUtils.writeDeviceParams(params, context);
  }

  public static CardboardDevice.DeviceParams build() {
    CardboardDevice.DeviceParams.Builder deviceParamsBuilder =
        CardboardDevice.DeviceParams.newBuilder();
    deviceParamsBuilder.setVendor(QUALERIX_CUSTOM_VENDOR)
        .setModel(QUALERIX_CUSTOM_MODEL)
        .setPrimaryButton(QUALERIX_CUSTOM_PRIMARY_BUTTON_TYPE)
        .setScreenToLensDistance(QUALERIX_CUSTOM_SCREEN_TO_LENS_DISTANCE)
        .setInterLensDistance(QUALERIX_CUSTOM_INTER_LENS_DISTANCE)
        .setVerticalAlignment(QUALERIX_CUSTOM_VERTICAL_ALIGNMENT_TYPE)
        .setTrayToLensDistance(QUALERIX_CUSTOM_TRAY_TO_LENS_CENTER_DISTANCE);
    // Both arrays are appended in index order, so the message always has exactly two coefficients
    // and four angles, whatever the last parsed message held.
    for (float coeff : QUALERIX_CUSTOM_DISTORTION_COEFFS) {
      deviceParamsBuilder.addDistortionCoefficients(coeff);
    }
    for (float coeff : QUALERIX_CUSTOM_FOV_ANGLES) {
      deviceParamsBuilder.addLeftEyeFieldOfViewAngles(coeff);
    }

    return deviceParamsBuilder.build();
  }
}
