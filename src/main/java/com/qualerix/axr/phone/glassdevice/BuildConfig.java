package com.qualerix.axr.phone.glassdevice;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.qualerix.axr.phone.glassdevice";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.0-SNAPSHOT";
  public static final Integer VERSION_CODE = 120;
  public static final long BUILD_TIMESTAMP = 1673860128685L;
}
