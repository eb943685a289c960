package com.qualerix.dsdc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  @Deprecated
  public static final String APPLICATION_ID = "com.qualerix.dsdc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10904;
  public static final String VERSION_NAME = "1.9.4";
  public static final String LIBRARY_PACKAGE_NAME = "com.qualerix.dsdc";
}
