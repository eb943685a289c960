/*
 * Robolectric tests for the glasses params code. attach builds a fake USB device and registers it
 * with the shadow UsbManager. The code under test then finds the device or not and writes a params
 * file, which readParams checks for framing and parses as DeviceParams. The tests cover detection
 * by vendor id, the mapping from product name to saved model, each model class saving what its
 * build returns, and how custom params from bytes are trimmed, padded or rejected.
 */
package com.google.cardboard.sdk.deviceparams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.google.cardboard.proto.CardboardDevice.DeviceParams;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CardboardDeviceParamsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The path every writer under test is expected to use, inside the app's files directory.
     */
    private final File paramsFile = new File(context.getFilesDir(), "Cardboard/current_device_params");

    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    private UsbDevice attach(int vendorId, String productName) {
        // Only the vendor id and product name vary; the path, product id, strings and serial are
        // fixed.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, 0x0101,
                0, 0, 0, "Qualerix", productName, "1.0", new UsbConfiguration[0], "SN1",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN1";
                    }
                });
        // true registers the device with permission already granted.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Reads the params file: the big-endian sentinel, the length, then the params. */
    private DeviceParams readParams() throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(paramsFile))) {
            assertEquals(0x35587a2b, in.readInt());
            // Sizes the buffer from the stored length, so readFully fails if the file is shorter
            // than it claims.
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            // -1 means the file ends right after the params, so nothing trailing may be written.
            assertEquals(-1, in.read());
            return DeviceParams.parseFrom(bytes);
        }
    }

    @Test
    public void attachedGlassesAreFoundAndTheirModelParamsSaved() throws IOException {
        // 0x04D2 is the vendor id these tests treat as recognised glasses.
        attach(0x04D2, "Qualerix Max");
        assertTrue(QualerixGlassUsbDeviceParams.isUSBGlassExists(context));
        assertEquals("Qualerix Max", QualerixGlassUsbDeviceParams.getQualerixGlassName(context));
        assertEquals(0x04D2, QualerixGlassUsbDeviceParams.getQualerixUsbDevice(context).getVendorId());
        assertTrue(QualerixGlassUsbDeviceParams.saveUsbDevicePara(context));
        // The saved file must parse to exactly what the Max class builds.
        assertEquals(QualerixGlassMaxDeviceParams.build(), readParams());
    }

    @Test
    public void withoutGlassesNothingIsFoundOrWritten() {
        // 0x1235 is not the recognised vendor id, so detection must fail even with a glasses-like
        // product name.
        attach(0x1234 + 1, "Qualerix Air");
        assertFalse(QualerixGlassUsbDeviceParams.isUSBGlassExists(context));
        // When nothing is found, the name is empty rather than null.
        assertEquals("", QualerixGlassUsbDeviceParams.getQualerixGlassName(context));
        assertNull(QualerixGlassUsbDeviceParams.getQualerixUsbDevice(context));
        assertFalse(QualerixGlassUsbDeviceParams.saveUsbDevicePara(context));
        // A failed save must leave no file behind.
        assertFalse(paramsFile.exists());
    }

    @Test
    public void eachModelNameSavesItsModelParams() throws IOException {
        // Each row pairs a product name with the model the saved params must carry, or null where
        // nothing may be saved. Some names only partly match a model name.
        String[][] cases = {{"Glass II", "Cardboard v1"}, {"Kenobi", "Cardboard v1"},
                {"Qualerix Air Pro+", "Air"}, {"Qualerix", "Air"}, {"Qualerix Max Pro", "Max"},
                {"Other glasses", null}};
        for (String[] c : cases) {
            // Deleting first lets the file's presence show whether this row wrote it.
            paramsFile.delete();
            UsbDevice device = attach(0x04D2, c[0]);
            // The product name is the failure message, so a failing row names itself.
            assertEquals(c[0], c[1] != null, QualerixGlassUsbDeviceParams.saveUsbDevicePara(context));
            assertEquals(c[0], c[1], paramsFile.exists() ? readParams().getModel() : null);
            // Removing the device leaves only the next row's device attached.
            shadowOf(usbManager).removeUsbDevice(device);
        }
    }

    @Test
    public void eachModelClassSavesWhatItBuilds() throws IOException {
        // Each save overwrites the same file, so each readParams sees only the latest writer.
        QualerixGlass3DeviceParams.SaveDeviceParams(context);
        DeviceParams glass3 = readParams();
        assertEquals(QualerixGlass3DeviceParams.build(), glass3);
        assertEquals(0.08f, glass3.getInterLensDistance(), 0);
        assertEquals(DeviceParams.VerticalAlignmentType.BOTTOM, glass3.getVerticalAlignment());
        assertEquals(DeviceParams.ButtonType.MAGNET, glass3.getPrimaryButton());
        QualerixGlassAirDeviceParams.SaveDeviceParams(context);
        assertEquals(QualerixGlassAirDeviceParams.build(), readParams());
        assertEquals(DeviceParams.VerticalAlignmentType.CENTER, readParams().getVerticalAlignment());
        QualerixRGcrownDeviceParams.SaveDeviceParams(context);
        assertEquals("RG-crown", readParams().getModel());
        RokidcyclopsXDeviceParams.SaveDeviceParams(context);
        assertEquals("RG-cyclopsX_Vision2", readParams().getModel());
        // Max's angles are checked on its build alone, without saving.
        assertArrayEquals(new float[] {20.62f, 20.62f, 11.95f, 11.95f},
                toArray(QualerixGlassMaxDeviceParams.build().getLeftEyeFieldOfViewAnglesList()), 0);
    }

    @Test
    public void customParamsKeepTwoCoefficientsFourAnglesAndTheGivenInterLensDistance()
            throws IOException {
        // Three coefficients, five angles and an inter-lens distance of 0.5 are given, more than
        // the saved params keep.
        byte[] given = DeviceParams.newBuilder().setVendor("V").setModel("M")
                .setScreenToLensDistance(0.05f).setInterLensDistance(0.5f).setTrayToLensDistance(0.02f)
                .setVerticalAlignment(DeviceParams.VerticalAlignmentType.TOP)
                .setPrimaryButton(DeviceParams.ButtonType.TOUCH)
                .addDistortionCoefficients(0.1f).addDistortionCoefficients(0.2f).addDistortionCoefficients(0.3f)
                .addLeftEyeFieldOfViewAngles(30f).addLeftEyeFieldOfViewAngles(31f)
                .addLeftEyeFieldOfViewAngles(32f).addLeftEyeFieldOfViewAngles(33f)
                .addLeftEyeFieldOfViewAngles(34f).build().toByteArray();
        // The 0.064 argument must replace the given 0.5 inter-lens distance.
        QualerixCustomDeviceParams.SaveCustomDeviceParams(context, given, 0.064f);
        DeviceParams saved = readParams();
        assertEquals("M", saved.getModel());
        assertEquals(0.064f, saved.getInterLensDistance(), 0);
        assertEquals(0.02f, saved.getTrayToLensDistance(), 0);
        assertEquals(DeviceParams.VerticalAlignmentType.TOP, saved.getVerticalAlignment());
        assertEquals(DeviceParams.ButtonType.TOUCH, saved.getPrimaryButton());
        // Only the first two coefficients and the first four angles survive, in order.
        assertArrayEquals(new float[] {0.1f, 0.2f}, toArray(saved.getDistortionCoefficientsList()), 0);
        assertArrayEquals(new float[] {30f, 31f, 32f, 33f},
                toArray(saved.getLeftEyeFieldOfViewAnglesList()), 0);
    }

    @Test
    public void customParamsWithFewerCoefficientsAndAnglesAreSaved() throws IOException {
        byte[] given = DeviceParams.newBuilder().setVendor("V").setModel("Short")
                .addDistortionCoefficients(0.4f)
                .addLeftEyeFieldOfViewAngles(30f).addLeftEyeFieldOfViewAngles(31f).build().toByteArray();
        QualerixCustomDeviceParams.SaveCustomDeviceParams(context, given, 0.064f);
        DeviceParams saved = readParams();
        assertEquals("Short", saved.getModel());
        // The single given coefficient is padded with 0 to two.
        assertArrayEquals(new float[] {0.4f, 0f}, toArray(saved.getDistortionCoefficientsList()), 0);
        // The two given angles are padded to four; the padding values are not pinned beyond the
        // count.
        assertEquals(4, saved.getLeftEyeFieldOfViewAnglesCount());
        assertEquals(30f, saved.getLeftEyeFieldOfViewAngles(0), 0);
        assertEquals(31f, saved.getLeftEyeFieldOfViewAngles(1), 0);
    }

    @Test
    public void bytesThatAreNotParamsThrowAndWriteNothing() {
        try {
            // These bytes do not parse as DeviceParams, so the save must throw and write no file.
            QualerixCustomDeviceParams.SaveCustomDeviceParams(context, new byte[] {0x0A, 0x05, 'a'}, 0.064f);
            fail();
        } catch (InvalidProtocolBufferException expected) {
            assertFalse(paramsFile.exists());
        }
    }

    /**
     * Unboxes the protobuf Float lists so assertArrayEquals can compare them with a delta.
     */
    private static float[] toArray(java.util.List<Float> list) {
        float[] result = new float[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}
