package com.qualerix.glasssdk2.standin;

/**
 * Stand-in controls of the simulated glasses in stubs/native/GlassSDK.c (the libGlassSDK
 * stand-in): what a wearer does to the glasses, for the runner and the tests.
 */
public final class GlassesStandIn {
    static {
        System.loadLibrary("GlassSDK");
    }

    private GlassesStandIn() {
    }

    /** Holds down the keys of these bits (1 and 4 power, 16 back). */
    public static native void pressKey(int keyBits);

    /** Lets go of the keys of these bits. */
    public static native void releaseKey(int keyBits);

    /** Puts a finger on the touch pad at a place 0..255 along it, or moves it there. */
    public static native void touch(int position);

    /** Lifts the finger off the touch pad. */
    public static native void releaseTouch();

    /** Puts the glasses on the head (proximity near) or takes them off. */
    public static native void putOnHead(boolean onHead);

    /** The last input report the phone sent to the glasses. */
    public static native byte[] lastReport();
}
