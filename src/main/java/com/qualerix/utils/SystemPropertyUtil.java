/*
 * Reads Android system properties by key; a null or empty key gives null rather than a lookup.
 */
package com.qualerix.utils;

import android.os.SystemProperties;
import android.text.TextUtils;

public class SystemPropertyUtil {
	public static String getStringProperty(String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		return SystemProperties.get(key);
	}

	public static String get(String key) {
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		return SystemProperties.get(key);
	}

	/**
	 * An unset or empty property gives -1; a non-numeric value throws NumberFormatException.
	 */
	public static int getIntProperty(String key) {
		String string = getStringProperty(key);
		if (TextUtils.isEmpty(string)) {
			return -1;
		}
		return Integer.parseInt(string);
	}
}
