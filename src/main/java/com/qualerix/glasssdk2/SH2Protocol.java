/*
 * Declares integer codes for the sensor and detector outputs named by each constant, numbered from
 * 0x01 to 0x2A with gaps. The fields are static and final, so classes in the same package read
 * them as SH2Protocol.SH2_GRAVITY without creating an instance. Being compile-time constants, they
 * are inlined into the classes that use them, so changing a value requires recompiling those
 * classes.
 */
package com.qualerix.glasssdk2;

public class SH2Protocol {
	   /**
	    * Package-private, so these are visible only inside com.qualerix.glasssdk2.
	    */
	   static final int SH2_ACCELEROMETER = 0x01;
	    static final int SH2_GYROSCOPE_CALIBRATED = 0x02;
	    static final int SH2_MAGNETIC_FIELD_CALIBRATED = 0x03;
	    static final int SH2_LINEAR_ACCELERATION = 0x04;
	    static final int SH2_ROTATION_VECTOR = 0x05;
	    static final int SH2_GRAVITY = 0x06;
	    static final int SH2_GYROSCOPE_UNCALIBRATED = 0x07;
	    static final int SH2_GAME_ROTATION_VECTOR = 0x08;
	    static final int SH2_GEOMAGNETIC_ROTATION_VECTOR = 0x09;
	    static final int SH2_PRESSURE = 0x0A;
	    static final int SH2_AMBIENT_LIGHT = 0x0B;
	    static final int SH2_HUMIDITY = 0x0C;
	    static final int SH2_PROXIMITY = 0x0D;
	    static final int SH2_TEMPERATURE = 0x0E;
	    static final int SH2_MAGNETIC_FIELD_UNCALIBRATED = 0x0F;
	    static final int SH2_TAP_DETECTOR = 0x10;
	    static final int SH2_STEP_COUNTER = 0x11;
	    static final int SH2_SIGNIFICANT_MOTION = 0x12;
	    static final int SH2_STABILITY_CLASSIFIER = 0x13;
	    static final int SH2_RAW_ACCELEROMETER = 0x14;
	    static final int SH2_RAW_GYROSCOPE = 0x15;
	    static final int SH2_RAW_MAGNETOMETER = 0x16;
	    static final int SH2_RESERVED = 0x17;
	    static final int SH2_STEP_DETECTOR = 0x18;
	    static final int SH2_SHAKE_DETECTOR = 0x19;
	    static final int SH2_FLIP_DETECTOR = 0x1A;
	    static final int SH2_PICKUP_DETECTOR = 0x1B;
	    static final int SH2_STABILITY_DETECTOR = 0x1C;

	    /**
	     * No code is defined for 0x1D; the numbering resumes at 0x1E.
	     */
	    static final int SH2_PERSONAL_ACTIVITY_CLASSIFIER = 0x1e;
	    static final int SH2_SLEEP_DETECTOR = 0x1f;
	    static final int SH2_TILT_DETECTOR = 0x20;
	    static final int SH2_POCKET_DETECTOR = 0x21;
	    static final int SH2_CIRCLE_DETECTOR = 0x22;
	    static final int SH2_HEART_RATE_MONITOR = 0x23;

	    // Arvr sensors
	    static final int SH2_ARVR_STABILIZED_RV = 0x28;
	    /**
	     * The values 0x24 to 0x27 are also unassigned; the last three codes sit at 0x28 to 0x2A.
	     */
	    static final int SH2_ARVR_STABILIZED_GRV = 0x29;

	    // Integrated quaternion output
	    static final int SH2_GYRO_INTEGRATED_RV = 0x2A;
}
