package com.qualerix.glass.imusdk.core;

import android.opengl.Matrix;

/**
 * The head's pose as a 4x4 column-major view matrix (world to head), as HeadTracker writes it.
 */
public class HeadTransform {
    private final float[] mHeadView = new float[16];

    public HeadTransform() {
        Matrix.setIdentityM(mHeadView, 0);
    }

    public float[] getHeadView() {
        return mHeadView;
    }

    /**
     * Writes pitch, yaw and roll in radians. The head looks along its -Z axis and world Y is up;
     * yaw grows when the head turns left, pitch when it looks up.
     */
    public void getEulerAngles(float[] eulerAngles, int offset) {
        // The view matrix is the transpose of the head's rotation, so m[2], m[6], m[10] hold the
        // world components of the head's Z axis and m[4], m[5] those of its X and Y axes on world Y.
        float[] m = mHeadView;
        eulerAngles[offset] = (float) Math.atan2(-m[6], Math.hypot(m[2], m[10]));
        eulerAngles[offset + 1] = (float) Math.atan2(m[2], m[10]);
        eulerAngles[offset + 2] = (float) Math.atan2(m[4], m[5]);
    }
}
