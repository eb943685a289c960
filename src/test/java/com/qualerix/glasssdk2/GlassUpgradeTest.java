package com.qualerix.glasssdk2;

import static com.qualerix.glasssdk2.GlassUsb.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GlassUpgradeTest {
    private GlassControl control;

    @After
    public void tearDown() throws Exception {
        if (control != null) {
            // flash the glasses' first firmware back, for the tests that follow
            control.GlassReboot(0xb0);
            File image = new File(app().getExternalCacheDir(), "upgrade_A_1.4.dfu");
            Files.write(image.toPath(), new byte[]{1});
            Method upgrade = GlassUpgrade.class.getDeclaredMethod("Upgrade", int.class, String.class, Object.class);
            upgrade.setAccessible(true);
            upgrade.invoke(new GlassUpgrade(app()), 0, image.getPath(), null);
            control.Release();
        }
    }

    @Test
    public void upgradeFlashesTheAssetInDfuModeAndReportsWhenTheGlassesComeBack() throws Exception {
        UsbDevice glasses = glasses();
        control = connect(glasses, null);
        assertEquals("1.4", control.GetFirmwareVersion());
        assertEquals("1.10", control.GetSDKFirmwareVersion());
        assertTrue(control.CheckNewFirmware(glasses, "1.10"));
        assertFalse(control.CheckNewFirmware(glasses, "1.3"));

        List<String> events = new CopyOnWriteArrayList<>();
        GlassUpgradeListener listener = new GlassUpgradeListener() {
            @Override
            public void onProgress(int progress) {
                events.add("progress " + progress);
            }

            @Override
            public void onFinish(boolean result) {
                events.add("finish " + result);
            }

            @Override
            public void onError(int error) {
                events.add("error " + error);
            }
        };
        // an upgrade whose firmware file cannot be copied (no asset for hardware B) waits for no device
        assertFalse(new GlassUpgrade(app()).prepareUpgrade("B01", listener));
        assertTrue(control.UpgradeFirmware(listener));
        // the upgrade's listener makes the helper ask for the glasses again: the system answers
        // at once, as they are allowed already
        allow(glasses);
        // the glasses reboot into their DFU loader, which re-enumerates as the vendor 1155 device
        detach(glasses);
        UsbDevice loader = dfuLoader();
        attach(loader);
        allow(loader);
        await(() -> events.contains("progress 100"));
        // flashed, the loader starts the new firmware: the glasses come back
        detach(loader);
        attach(glasses);
        allow(glasses);
        idle(20);
        assertEquals(List.of("progress 21", "progress 43", "progress 64", "progress 86", "progress 100", "finish true"),
                events);
        assertEquals("1.10", control.GetFirmwareVersion());
        assertFalse(control.UpgradeFirmware(null));
    }

    @Test
    public void firmwareVersionsCompareByTheirDeviceFamilyRules() {
        UsbDevice mcu = glasses();
        UsbDevice chip9211 = device(0x04D2, 0x162F, "Qualerix Max Pro", UsbConstants.USB_CLASS_HID);
        UsbDevice other = device(0x04D2, 0x1630, "Other glasses", UsbConstants.USB_CLASS_HID);
        // MCU "major.minor": the minor part counts as a number; any other form compares equal
        assertTrue(GlassVersionUtil.FirmwareVersionCompare(mcu, "1.10", "1.9") > 0);
        assertTrue(GlassVersionUtil.FirmwareVersionCompare(mcu, "1.9", "2.0") < 0);
        assertEquals(0, GlassVersionUtil.FirmwareVersionCompare(mcu, "1.4.2", "1.4"));
        // 9211 "a.b.c-yyyyMMdd-nnn": version first, then date, then number
        assertTrue(GlassVersionUtil.FirmwareVersionCompare(chip9211, "1.2.3-20250101-001", "1.2.10-20240101-009") < 0);
        assertTrue(GlassVersionUtil.FirmwareVersionCompare(chip9211, "1.2.3-20250101-001", "1.2.3-20241231-009") > 0);
        assertEquals(2, GlassVersionUtil.FirmwareVersionCompare(chip9211, "1.2.3-20250101-007", "1.2.3-20250101-005"));
        assertEquals(0, GlassVersionUtil.FirmwareVersionCompare(chip9211, "1.2-20250101-007", "1.2.3-20250101-005"));
        assertFalse(GlassVersionUtil.CheckNewFirmware(other, "1.0", "2.0"));
        // the SDK's own rule: major and minor parts split at the first dot
        assertTrue(GlassUpgrade.FwVersionCompare("1.10", "1.9") > 0);
        assertTrue(GlassUpgrade.FwVersionCompare("1.9", "2.0") < 0);
        assertEquals(-1, GlassUpgrade.FwVersionCompare("9", "1.0"));
    }
}
