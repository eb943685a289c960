package com.qualerix.axr.phone.glasscamera;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.qualerix.axr.phone.glasscamera";
    public static final String BUILD_TYPE = "release";
    public static final Integer VERSION_CODE = 121;
    public static final String VERSION_NAME = "1.2.1-SNAPSHOT";
    public static final long BUILD_TIMESTAMP = 1675307041398L;
}
