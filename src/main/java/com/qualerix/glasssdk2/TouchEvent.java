package com.qualerix.glasssdk2;

/**
 * Touch pad gestures from the status report: status is non-zero while a finger is on the pad and
 * num is its place along the pad (0..255). When the finger lifts, the gesture is a slide if it
 * moved at least SLIDE_MIN, else a short or long press by how long it stayed.
 */
public class TouchEvent {
    // gesture codes, as RKGlassTouchEvent of the glassdevice package names them
    public static final int SHORT_PRESS = 2;
    public static final int LONG_PRESS = 3;
    public static final int FORWARD_SLIDE = 4;
    public static final int BACKWARD_SLIDE = 5;
    private static final long LONG_PRESS_TIME = 500; // ms, as the report's timestamp
    private static final int SLIDE_MIN = 20;

    private boolean mTouching = false;
    private long mDownTime;
    private int mDownPosition;
    private int mLastPosition;
    private int mSlideLen = 0;

    /**
     * Returns 0 while a touch goes on or none is there, and the gesture code when it ends.
     */
    public int UpdateStatus(long timestamp, byte status, byte num) {
        int position = num & 0xff;
        if (status != 0) {
            if (!mTouching) {
                mTouching = true;
                mDownTime = timestamp;
                mDownPosition = position;
            }
            mLastPosition = position;
            return 0;
        }
        if (!mTouching) {
            return 0;
        }
        mTouching = false;
        int move = mLastPosition - mDownPosition;
        if (Math.abs(move) >= SLIDE_MIN) {
            mSlideLen = Math.abs(move);
            return move > 0 ? FORWARD_SLIDE : BACKWARD_SLIDE;
        }
        return timestamp - mDownTime >= LONG_PRESS_TIME ? LONG_PRESS : SHORT_PRESS;
    }

    public int GetSlideLen() {
        return mSlideLen;
    }
}
