/*
 * Decodes raw byte packets from the glasses into key, touch, P-sensor, L-sensor, vsync and
 * motion-sensor callbacks on every registered OnGlassEvent. EventParse reads a protocol word at
 * offset 0 and either handles rotation packets itself or passes the payload at offset 8 to
 * HidProtocol, which branches on the report's first byte. The Hid*Status helpers keep the last
 * seen key, touch, P-sensor, L-sensor and vsync values so that listeners hear only changes. In
 * UNITY mode, quaternions are remapped through QuaternionMultiply before delivery. All callbacks
 * run synchronously on the thread that passes the packet in.
 */
package com.qualerix.glasssdk2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GlassEventParse {

    /**
     * Event type values, each a distinct bit. EventParse compares the protocol word for equality,
     * so only ROTATION_EVENT, RAW_EVENT and GAME_ROTATION_EVENT produce callbacks there, and a
     * word combining several bits matches none. RAW_EVENT sets only the top bit, which makes it
     * negative as an int.
     */
    public final static int ACC_EVENT = 1;
    public final static int GYRO_EVENT = 2;
    public final static int FUSION_EVENT = 4;
    public final static int KEY_EVENT = 8;
    public final static int P_SENSOR_EVENT = 0x10;
    public final static int TOUCH_EVENT = 0x20;
    public final static int ROTATION_EVENT = 0x40;
    public final static int GAME_ROTATION_EVENT = 0x80;
    public final static int L_SENSOR_EVENT = 0x100;
    public final static int MAGNET_EVENT = 0x200;
    public final static int RAW_EVENT = 0x80000000;

    /**
     * Chooses whether game-rotation quaternions reach listeners as parsed (ANDROID) or after
     * GlassToUnityTranslation or BBToUnityTranslation (UNITY).
     */
    public enum RotationMode {
        ANDROID,
        UNITY
    }

    private final String TAG = "GlassEvent";
    /**
     * Listeners in insertion order; each callback loop walks this list directly, so listeners are
     * called one after another in the order they were added.
     */
    private List<OnGlassEvent> mEventListenerList = null;

    /**
     * Last reported values for change detection; these int fields start at 0, so a first status of
     * 0 produces no callback.
     */
    private int mPsensorStatus;
    private int mTouchStatus = 0;

    private int mLsensorStatus;

    private long mTimestamp;
    private RotationMode mRotationMode = RotationMode.ANDROID;
    /**
     * Device timestamp of the previous accepted report and the System.nanoTime at which it
     * arrived; shared by the 0x11 and 0x4 report paths and used to pick mTimeStampAdjuest.
     */
    private long mLastTimeStamp = 0;
    private long mLastSystemTime = 0;
    /**
     * Multiplier applied to 0x4 report timestamps; the code only ever sets it to 1 or 1000.
     */
    private long mTimeStampAdjuest = 1;
    private TouchEvent mTouchEvent;
    /**
     * Last key bitmask seen; starts with no bits set.
     */
    private byte KeyStatus = 0;
    /**
     * Starts at -1 so the first magnetic accuracy read is reported unless it equals -1.
     */
    private int mMagneticAccuracy = -1;

    /**
     * Highest vsync time forwarded so far.
     */
    private long vsyncTimestamp = 0;

    public GlassEventParse() {
        mEventListenerList = new ArrayList<>();
        mTouchEvent = new TouchEvent();
    }

    /**
     * Fires OnKeyPress only when the bitmask changes, passing the changed bits and whether any bit
     * is now set. Example: KeyStatus 0x00 and status 0x01 give (0x01, true); a later status 0x00
     * gives (0x01, false). The field is updated after the loop, so every listener sees the same
     * old value.
     */
    private void HidKeyStatus(byte status) {
        if (status != KeyStatus) {
            for (OnGlassEvent onGlassEvent :  mEventListenerList) {
                onGlassEvent.OnKeyPress(status ^ KeyStatus, status != 0);
            }
            KeyStatus = status;
        }
    }

    /**
     * Gestures and press state are tracked separately: mTouchEvent.UpdateStatus turns the
     * timestamp, status and count into a gesture value, and a nonzero result is sent with the
     * slide length. OnTouchPress fires only when the raw status byte differs from the last one.
     */
    private void HidTouchStatus(long timestamp, byte status, byte num) {
        int value = mTouchEvent.UpdateStatus(timestamp, status, num);
        if (value != 0) {
            for (OnGlassEvent onGlassEvent : mEventListenerList) {
                onGlassEvent.OnTouchEvent(value, mTouchEvent.GetSlideLen());
            }
        }
        if (status != mTouchStatus) {
            for (OnGlassEvent onGlassEvent : mEventListenerList) {
                onGlassEvent.OnTouchPress(status);
            }
            mTouchStatus = status;
        }
    }

    /**
     * Reports OnPSensorUpdate(true) when the new byte is 0 and false otherwise, and only on a
     * change.
     */
    private void HidPsensorStatus(byte status) {
        if (status != mPsensorStatus) {
            for (OnGlassEvent onGlassEvent : mEventListenerList) {
                onGlassEvent.OnPSensorUpdate(status == 0x00);
            }
            mPsensorStatus = status;
        }
    }

    /**
     * Forwards only strictly increasing times; an equal or older time is dropped. Because the
     * field starts at 0, the first positive time is always reported.
     */
    private void HidVsyncTime(long Time) {
        if (vsyncTimestamp < Time) {
            vsyncTimestamp = Time;
            for (OnGlassEvent onGlassEvent : mEventListenerList) {
                onGlassEvent.OnVsyncTimeUpdate(Time);
            }
        }
    }

    /**
     * Reports the combined L-sensor value only when it changes.
     */
    private void HidLsensorStatus(int status) {
        if (status != mLsensorStatus) {
            for (OnGlassEvent onGlassEvent : mEventListenerList) {
                onGlassEvent.OnLSensorUpdate(status);
            }
            mLsensorStatus = status;
        }
    }

    /**
     * Entry point for a whole packet: the int at offset 0 selects the handling, and unknown values
     * are ignored. The iterator is made once before the switch and used by at most one case.
     */
    public void EventParse(byte[] event) {
        int protocol = TypeCoverUtil.LEtoInt(event,0);
        Iterator<OnGlassEvent> iterator = mEventListenerList.iterator();
        switch(protocol) {
            case ROTATION_EVENT:
                // Rotation packets carry a long at byte 16 and floats from byte 28: five for
                // ROTATION_EVENT and four for GAME_ROTATION_EVENT.
                long vector_timestamp_rate = TypeCoverUtil.LEtoLong(event, 16);
                float[] vector_value = TypeCoverUtil.LEtoFloatArray(event,28,5);
                while (iterator.hasNext())
                {
                    iterator.next().OnRotationVectorUpdate(vector_timestamp_rate, vector_value);
                }
                break;
            case RAW_EVENT:
                // RAW_EVENT wraps a HID report behind an 8-byte header.
                HidProtocol(event, 8);
                break;
            case GAME_ROTATION_EVENT:
                long game_vector_timestamp_rate = TypeCoverUtil.LEtoLong(event, 16);
                float[] game_vector_value = TypeCoverUtil.LEtoFloatArray(event,28,4);
                while (iterator.hasNext())
                {
                    iterator.next().OnGameRotationVectorUpdate(game_vector_timestamp_rate, game_vector_value);
                }
                break;
        }

    }

    /**
     * Dispatches one HID report by its first byte. 0x2 carries key, touch, P-sensor and L-sensor
     * state; 0x11 carries key, P-sensor, vsync and three 3-float vectors; 0x4 carries one sample
     * whose SH2Protocol type is in byte 1. Other first bytes are ignored, and all positions are
     * relative to offset.
     */
    public void HidProtocol(byte[] event, int offset) {
        int sensor_type;
        if (event[0 + offset] == 0x2)
        {
            long last_timestamp = TypeCoverUtil.LEtoLong(event, offset + 1);
            // Stored scaled by 1,000,000, while the touch handler below gets the unscaled value.
            mTimestamp = 1000000 * last_timestamp;

            HidKeyStatus(event[47 + offset]);
            HidTouchStatus(last_timestamp, event[9 + offset], event[10 + offset]);
            HidPsensorStatus(event[51 + offset]);
            // light sensor value: high byte at 50, low byte at 49
            HidLsensorStatus((event[50 + offset] & 0xff) * 256 + (event[49 + offset] & 0xff));
        }
        else if (event[0 + offset] == 0x11)
        {
            long last_timestamp = TypeCoverUtil.LEtoLong(event, offset + 1);
            // Reports whose timestamp is not newer than the last accepted one are dropped before
            // any callback, which also discards repeated reports.
            if (last_timestamp - mLastTimeStamp <= 0) {
                return;
            }

            mLastTimeStamp = last_timestamp;

            HidKeyStatus(event[45 + offset]);
            HidPsensorStatus(event[46 + offset]);
            // The vsync time is a long at 48, after the key byte at 45 and the P-sensor byte at
            // 46.
            HidVsyncTime(TypeCoverUtil.LEtoLong(event,48 + offset));

            float[] acc_value = TypeCoverUtil.LEtoFloatArray(event, 9 + offset, 3);
            float[] gyro_value = TypeCoverUtil.LEtoFloatArray(event, 21 + offset, 3);
            float[] magnet_value = TypeCoverUtil.LEtoFloatArray(event, 33 + offset, 3);

            // Each listener receives all three vectors with the same raw device timestamp; this
            // path applies no scaling.
            for (OnGlassEvent onGlassEvent : mEventListenerList)
            {
                onGlassEvent.OnAcceleratorMeterEvent(last_timestamp, acc_value);
                onGlassEvent.OnGyroscopeEvent(last_timestamp, gyro_value);
                onGlassEvent.OnMagnetFieldEvent(last_timestamp, magnet_value);
            }
        }
        else if (event[0 + offset] == 0x4)
        {
            // Byte 1 names the sensor, byte 3 holds the magnetic accuracy, the long at 9 is the
            // timestamp, and sample floats start at 21.
            sensor_type = TypeCoverUtil.U8toInt(event, offset + 1);
            long last_timestamp = TypeCoverUtil.LEtoLong(event,offset + 9);

            // Detect whether the device timestamps are in microseconds and scale them to nanoseconds
            if (System.nanoTime() - mLastSystemTime > 1000000) {
                // The scaling test runs only when more than 1 ms of wall time and more than 1000
                // device ticks have passed; otherwise the previous factor stays. Example:
                // 2,000,000 ns elapsed against a device delta of 2,000 gives a ratio of 1000 >
                // 100, so the factor becomes 1000; a delta of 2,000,000 gives 1, so the factor
                // becomes 1.
                if (last_timestamp - mLastTimeStamp > 1000) {
                    if ((System.nanoTime() - mLastSystemTime) / (last_timestamp - mLastTimeStamp) > 100) {
                        mTimeStampAdjuest = 1000;
                    } else {
                        mTimeStampAdjuest = 1;
                    }
                }
            }

            // Raw device time and wall time are saved before scaling, so the next comparison uses
            // unscaled device ticks.
            mLastTimeStamp = last_timestamp;
            mLastSystemTime = System.nanoTime();
            last_timestamp = last_timestamp * mTimeStampAdjuest;

            switch (sensor_type) {
                case SH2Protocol.SH2_ACCELEROMETER:
                    float[] acc_value = TypeCoverUtil.LEtoFloatArray(event,offset + 21, 3);
                    for (OnGlassEvent onGlassEvent : mEventListenerList) {
                        onGlassEvent.OnAcceleratorMeterEvent(last_timestamp, acc_value);
                    }
                    break;
                case SH2Protocol.SH2_GYROSCOPE_CALIBRATED:
                    float[] gyro_value = TypeCoverUtil.LEtoFloatArray(event,offset + 21, 3);
                    for (OnGlassEvent onGlassEvent : mEventListenerList) {
                        onGlassEvent.OnGyroscopeEvent(last_timestamp, gyro_value);
                    }
                    break;
                case SH2Protocol.SH2_MAGNETIC_FIELD_CALIBRATED:
                    // OnAccuracyChanged fires once per change, before the sample itself is
                    // delivered.
                    int accuracy = TypeCoverUtil.U8toInt(event,offset + 3);
                    Iterator<OnGlassEvent> iterator = mEventListenerList.iterator();

                    if (accuracy != mMagneticAccuracy) {
                        while (iterator.hasNext()){
                            iterator.next().OnAccuracyChanged(SH2Protocol.SH2_MAGNETIC_FIELD_CALIBRATED, accuracy);
                        }
                        mMagneticAccuracy = accuracy;
                    }

                    float[] magnet_value = TypeCoverUtil.LEtoFloatArray(event,offset + 21, 3);
                    for (OnGlassEvent onGlassEvent : mEventListenerList) {
                        onGlassEvent.OnMagnetFieldEvent(last_timestamp, magnet_value);
                    }
                    break;
                case SH2Protocol.SH2_ROTATION_VECTOR:
                    float[] vector_value = TypeCoverUtil.LEtoFloatArray(event, offset + 21, 5);
                    for (OnGlassEvent onGlassEvent : mEventListenerList) {
                        onGlassEvent.OnRotationVectorUpdate(last_timestamp, vector_value);
                    }
                    break;
                case SH2Protocol.SH2_GAME_ROTATION_VECTOR:
                    float[] game_vector_value = TypeCoverUtil.LEtoFloatArray(event, offset + 21, 4);
                    // In UNITY mode the translation runs inside the loop, so each listener gets
                    // its own freshly built array.
                    if (mRotationMode == RotationMode.ANDROID) {
                        for (OnGlassEvent onGlassEvent : mEventListenerList) {
                            onGlassEvent.OnGameRotationVectorUpdate(last_timestamp, game_vector_value);
                        }
                    } else {
                        for (OnGlassEvent onGlassEvent : mEventListenerList) {
                            onGlassEvent.OnGameRotationVectorUpdate(last_timestamp, GlassToUnityTranslation(game_vector_value));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Decodes a quaternion report when byte 0 is 0x3 and byte 2 is 2. It reads four fixed-point
     * ints at bytes 4, 8, 12 and 16, and the first one becomes q[3], the real part, giving the [x,
     * y, z, w] layout that QuaternionMultiply expects. Listeners get timestamp 0.
     */
    private void AirProtocol(byte[] event) {
        if ((event[0] == 0x3) && (event[2] == 0x00000002)) {
            float[] q = new float[4];
            q[3] = intFixedPoint30ToDouble(TypeCoverUtil.LEtoInt(event, 4));
            q[0] = intFixedPoint30ToDouble(TypeCoverUtil.LEtoInt(event, 8));
            q[1] = intFixedPoint30ToDouble(TypeCoverUtil.LEtoInt(event, 12));
            q[2] = intFixedPoint30ToDouble(TypeCoverUtil.LEtoInt(event, 16));
            if (mRotationMode == RotationMode.ANDROID) {
                for (OnGlassEvent onGlassEvent : mEventListenerList)
                    onGlassEvent.OnGameRotationVectorUpdate(0, q);
            }else{
                for (OnGlassEvent onGlassEvent : mEventListenerList) {
                    onGlassEvent.OnGameRotationVectorUpdate(0, BBToUnityTranslation(q));
                }
            }
        }
    }

    /**
     * Hamilton product first × last, with arrays laid out as [x, y, z, w]. Example: first = (0, 0,
     * 0, 1), the identity, returns last unchanged. The product is not commutative, so argument
     * order matters.
     */
    private float[] QuaternionMultiply(float[] first, float[] last) {
        float[] q = new float[4];

        float first_x = first[0];
        float first_y = first[1];
        float first_z = first[2];
        float first_w = first[3];

        float last_x = last[0];
        float last_y = last[1];
        float last_z = last[2];
        float last_w = last[3];

        q[0] = first_w*last_x + first_x*last_w + first_y*last_z - first_z*last_y;  // i
        q[1] = first_w*last_y - first_x*last_z + first_y*last_w + first_z*last_x;  // j
        q[2] = first_w*last_z + first_x*last_y - first_y*last_x + first_z*last_w;  // k
        q[3] = first_w*last_w - first_x*last_x - first_y*last_y - first_z*last_z;  // real

        return q;
    }

    /**
     * Multiplies by a fixed quaternion on the right, then reorders the result from [x, y, z, w] to
     * [-y, -w, x, -z]. out[0] is saved in temp first because it is overwritten before being placed
     * in out[2].
     */
    private float[] BBToUnityTranslation(float[] q) {
        float[] last = new float[]{-0.707f, 0.0f, 0.0f, 0.707f};
        float[] out = QuaternionMultiply(q, last);
        float temp;
        temp = out[0];
        out[0] = -out[1];
        out[1] = -out[3];
        out[3] = -out[2];
        out[2] = temp;
        return out;
    }

    /**
     * Same pattern with a different right factor: the product [x, y, z, w] becomes [-x, w, -y, z],
     * with out[1] saved before it is overwritten.
     */
    private float[] GlassToUnityTranslation(float[] q) {
        float[] last = new float[]{-0.5f, 0.5f, 0.5f, 0.5f};
        float[] out = QuaternionMultiply(q, last);
        float temp;
        temp = out[1];
        out[0] = -out[0];
        out[1] = out[3];
        out[3] = out[2];
        out[2] = -temp;

        return out;
    }

    /**
     * Divides by 2^30. Example: 1073741824 gives 1.0, 536870912 gives 0.5, and -1073741824 gives
     * -1.0.
     */
    float intFixedPoint30ToDouble(int value) {
        return value / 1073741824.0f;
    }

    /**
     * A listener already in the list is ignored, so none receives duplicate callbacks; the check
     * uses equals.
     */
    public void add(OnGlassEvent listener) {
        if (!mEventListenerList.contains(listener)) {
            mEventListenerList.add(listener);
        }
    }

    /**
     * Removing a listener that is not in the list does nothing.
     */
    public void remove(OnGlassEvent listener) {
        mEventListenerList.remove(listener);
    }



}
