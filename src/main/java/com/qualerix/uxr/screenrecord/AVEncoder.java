package com.qualerix.uxr.screenrecord;

/**
 * Native side of the recorder's video buffer, in libscreenrecord_jni (loaded by ScreenRecord).
 */
public class AVEncoder {

    /** Writes a camera NV21 frame of width x height into the native video buffer. */
    public static native void Nv21ToARGB(byte[] nv21, int width, int height);
}
