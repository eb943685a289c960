/*
 * Converts strings to and from Base64 text with Android's Base64 in NO_WRAP mode, so the encoded
 * output has no line breaks.
 */
package com.qualerix.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * 用于实现base64编码解码
 */
public class Base64Utils {

    /**
     * 用于实现对base64编码
     *
     * @param src 待编码的源字符串
     * @return 返回编码后的字符串，若失败则返回源字符串
     */
    public static String encode(String src) {
        try {
            // The source becomes bytes in the platform default charset. src is returned only if
            // UTF-8 is reported as unsupported.
            return new String(android.util.Base64.encode(src.getBytes(), Base64.NO_WRAP), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return src;
    }

    /**
     * 用于实现对base64解码
     *
     * @param src 待解码的源字符串
     * @return 返回解码后的原字符串，若失败则返回源字符串
     */
    public static String decode(String src) {
        try {
            // Only UnsupportedEncodingException falls back to src. An exception from Base64.decode
            // on malformed input reaches the caller, as it does in decode2Byte.
            return new String(Base64.decode(src, Base64.NO_WRAP), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return src;
    }

    /**
     * 用于实现对base64解码
     *
     * @param src 待解码的源字符串
     * @return 以byte数组的方式返回解码后的内容
     */
    public static byte[] decode2Byte(String src) {
        return Base64.decode(src, Base64.NO_WRAP);
    }

}
