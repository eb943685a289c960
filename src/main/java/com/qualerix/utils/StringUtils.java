/*
 * Null-safe emptiness checks for any CharSequence; a null or zero-length value counts as empty.
 */
package com.qualerix.utils;

/**
 * the common set for string
 */
public class StringUtils {

    public static boolean isNullOrEmpty(CharSequence str) {
        return str == null || str.length() < 1;
    }

    public static boolean isNotNullAndNotEmpty(CharSequence str) {
        return !(isNullOrEmpty(str));
    }
}
