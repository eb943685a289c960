package com.qualerix.uxrunityplugin;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    @Deprecated
    public static final String APPLICATION_ID = "com.qualerix.uxrunityplugin";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 10904;
    public static final String VERSION_NAME = "1.9.4";
    public static final String LIBRARY_PACKAGE_NAME = "com.qualerix.uxrunityplugin";
    public static final long BUILD_TIMESTAMP = 1675417386234L;
    public static final String GIT_COMMIT = "c86a494";
}
