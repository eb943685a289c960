package com.qualerix.glasssdk2;

import android.hardware.usb.UsbDevice;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Firmware version comparison helpers for Qualerix Glass
 */
public class GlassVersionUtil {
    private final static String TAG = GlassVersionUtil.class.getSimpleName();

    /**
     * check if there is a newer firmware version
     * @param device connected firmware device, use it to identify firmware type
     * @param local_version local firmware version
     * @param remote_version remote firmware version
     * @return ture if a newer firmware exist, false others.
     */
    public static boolean CheckNewFirmware(UsbDevice device, String local_version, String remote_version) {
        // The arguments are swapped so that a positive result means remote_version is newer than
        // local_version. Unsupported devices compare as 0, so they never report a newer firmware.
        return FirmwareVersionCompare(device, remote_version, local_version) > 0;
    }

    /**
     * compare two firmware version
     * @param device current firmware device
     * @param version1 version to compare
     * @param version2 version to compare
     * @return result of compare, 0 for unsupported devices
     */
    public static int FirmwareVersionCompare(UsbDevice device, String version1, String version2){
        if (DeviceUtil.is9211(device)){
            return FwVersionCompareFor9211(version1, version2);
        }else if (DeviceUtil.isMCU(device)){
            return FwVersionCompareForMcu(version1, version2);
        } else  {
            return 0;
        }
    }

    /**
     * compare two MCU firmware versions of the form x.x
     * negative if version1 < version2, 0 if equal or badly formatted,
     * positive if version1 > version2
     * @param version1 version to compare
     * @param version2 version to compare
     * @return result of comparison
     */
    private static int FwVersionCompareForMcu(String version1,String version2){
        String cur_v_major,cur_v_minor;
        String max_v_major,max_v_minor;
        int tmp_v_cur,tmp_v_max;

        if ((version1.length()<3)||(version2.length()<3)){
            return 0;
        }

        // Exactly one dot is required. Strings with any other number of parts, or shorter than 3
        // characters, compare as equal.
        if (version1.split("\\.").length != 2
                || version2.split("\\.").length != 2) {
            return 0;
        }
        cur_v_major=version1.split("\\.")[0];
        max_v_major=version2.split("\\.")[0];

        cur_v_minor=version1.split("\\.")[1];
        max_v_minor=version2.split("\\.")[1];

        if (!cur_v_major.equals(max_v_major)){
            tmp_v_cur=Integer.parseInt(cur_v_major);
            tmp_v_max=Integer.parseInt(max_v_major);
        }else{
            tmp_v_cur=Integer.parseInt(cur_v_minor);
            tmp_v_max=Integer.parseInt(max_v_minor);
        }
        return (tmp_v_cur-tmp_v_max);
    }

    /**
     * The expected format is "a.b.c-yyyyMMdd-nnn". Parts are compared in order: dotted version,
     * then build date, then the 3-digit number. For example, "1.2.3-<date>-007" vs "1.2.3-<same
     * date>-005" gives 2. A badly formatted version on either side gives 0.
     */
    private static int FwVersionCompareFor9211(String version1, String version2) {
        int result = 0;

        if (badFormatFor9211(version1)) {
            return result;
        }

        if (badFormatFor9211(version2)) {
            return result;
        }

        String[] v1 = version1.split("-");
        String[] v2 = version2.split("-");

        result = compareVersion(v1[0], v2[0]);
        if (0 != result) {
            return result;
        }
        result = compareDate(v1[1], v2[1]);
        if (0 != result) {
            return result;
        }
        result = Integer.parseInt(v1[2]) - Integer.parseInt(v2[2]);
        if (0 != result) {
            return result;
        }
        return result;
    }
    /**
     * @param version1 版本号1
     * @param version2 版本号2
     * @return v1 < v2 return -1,v1 = v2 return 0, v1 > v2 return 1
     * @description 比较两个版本号 的大小;
     */
    private static int compareVersion(String version1, String version2) {
        String[] v1 = version1.split("\\.");
        String[] v2 = version2.split("\\.");

        // Missing trailing parts count as 0, so "1.2" equals "1.2.0". The result is always -1, 0
        // or 1.
        int maxLen = Math.max(v1.length, v2.length);

        for (int i = 0; i < maxLen; i++) {
            int ver1 = (i < v1.length) ? Integer.parseInt(v1[i]) : 0;
            int ver2 = (i < v2.length)? Integer.parseInt(v2[i]) : 0;
            int result = Integer.valueOf(ver1).compareTo(Integer.valueOf(ver2));

            if (result != 0) {
                return result;
            }
        }

        return 0;
    }

    private static int compareDate(String date1, String date2) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");

        try {
            // A date that fails to parse is logged and treated as equal.
            int result = fmt.parse(date1).compareTo(fmt.parse(date2));

            if (result != 0) {
                return result;
            }
        } catch (ParseException e) {

            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Only the counts of parts and their lengths are checked here. Digits are not validated, so
     * parseInt in the callers can still throw.
     */
    private static boolean badFormatFor9211(String version) {
        String[] str = version.split("-");

        if (str.length != 3) {
            // 9211固件版本号不对
            return true;
        }
        String verName = str[0];

        if (verName.split("\\.").length != 3) {
            // 固件版本号里面的版本号有问题
            return true;
        }
        String verTime = str[1];
        if (verTime.length() != 8) {
            // 固件版本号里面的时间不对
            return true;
        }
        String verNum = str[2];
        if (verNum.length() != 3) {
            // 固件版本号里面的编号不对
            return true;
        }

        return false;
    }

}
