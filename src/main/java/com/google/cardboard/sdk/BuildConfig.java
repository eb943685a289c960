package com.google.cardboard.sdk;

public final class BuildConfig {
  @Deprecated
  public static final String APPLICATION_ID = "com.google.cardboard.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 11704;
  public static final String VERSION_NAME = "1.17.4";
  public static final boolean DEBUG = false;
  public static final long BUILD_TIMESTAMP = 1675416032526L;
  public static final String LIBRARY_PACKAGE_NAME = "com.google.cardboard.sdk";
  /** Git SHA-1 hash of the build commit. */
  public static final String GIT_COMMIT = "35dbe75";
}
