package com.google.cardboard.sdk.qrcode;

import android.content.Context;
import android.util.Log;

import com.google.cardboard.sdk.deviceparams.QualerixGlass3DeviceParams;
import com.google.cardboard.sdk.deviceparams.QualerixGlassAirDeviceParams;
import com.google.cardboard.sdk.deviceparams.QualerixGlassMaxDeviceParams;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Saves viewer params where the Cardboard renderer reads them. */
public final class CardboardParamsUtils {

  private static final String TAG = "CardboardParamsUtils";
  /** Folder under the app's files dir, and the file in it, that the renderer reads. */
  private static final String CARDBOARD_CONFIG_FOLDER = "Cardboard";
  private static final String CURRENT_DEVICE_PARAMS_FILE = "current_device_params";
  /** Written before the length and the serialized params, big-endian. */
  private static final int CARDBOARD_DEVICE_PARAMS_SENTINEL = 0x35587a2b;

  /** Writes the sentinel, the length and the params; false when the file can't be written. */
  public static boolean writeDeviceParams(byte[] deviceParams, Context context) {
    File folder = new File(context.getFilesDir(), CARDBOARD_CONFIG_FOLDER);
    if (!folder.isDirectory() && !folder.mkdirs()) {
      Log.e(TAG, "Cannot create " + folder);
      return false;
    }
    File file = new File(folder, CURRENT_DEVICE_PARAMS_FILE);
    try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
      out.writeInt(CARDBOARD_DEVICE_PARAMS_SENTINEL);
      out.writeInt(deviceParams.length);
      out.write(deviceParams);
      return true;
    } catch (IOException e) {
      Log.e(TAG, "Cannot write " + file, e);
      return false;
    }
  }

  public static void saveDeviceParams4RKGlass3(Context context) {
    QualerixGlass3DeviceParams.SaveDeviceParams(context);
  }

  public static void saveDeviceParams4RKGlassShiya(Context context) {
    QualerixGlassAirDeviceParams.SaveDeviceParams(context);
  }

  public static void saveDeviceParams4RKGlassMax(Context context) {
    QualerixGlassMaxDeviceParams.SaveDeviceParams(context);
  }
}
