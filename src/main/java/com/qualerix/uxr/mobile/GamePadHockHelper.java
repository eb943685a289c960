/*
 * Turns a joystick offset into one of eight compass directions and then into a key bitmask.
 * getEventByPoint runs the chain: getRadian gives the signed angle of the (x, y) vector, and
 * getAngleConvert turns it into whole degrees from 1 to 360. getRockerEvent then sorts those
 * degrees into 45° sectors. getLeftRockerStatus and getRightRockerStatus encode a direction as the
 * sum of the RKKeyEvent bits for the D-pad or the right stick, and keep the last result in static
 * fields.
 */
package com.qualerix.uxr.mobile;

import com.qualerix.unitycallbridge.log.LogX;
import com.qualerix.uxr.base.input.RKKeyEvent;
import com.qualerix.uxr.mobile.ui.RockerView;

@SuppressWarnings("WeakerAccess")
public class GamePadHockHelper {
    /**
     * Sentinel that getRadian returns for a centred stick; getAngleConvert turns it into -1, which
     * getRockerEvent reports as NONE.
     */
    static final float NONE_CODE = -1000;
    /**
     * Both components must be within this distance of zero for the point to count as centred.
     */
    static final float THRESHOLD = 0.00001f;
    private static int leftRockerStatus, rightRockerStatus;

    public static RockerView.RockerEvent getRockerEvent(double currentAngle) {
        LogX.i("currentAngle = " + currentAngle);
        // Angles arrive as whole degrees from getAngleConvert, so the half-degree bounds never
        // tie. 360 lands in RIGHT through the > 337.5 test, while -1 for a centred stick fails
        // every test and yields NONE.
        if (currentAngle > 0 & (currentAngle < 22.5 | (currentAngle > 337.5))) {
            return RockerView.RockerEvent.RIGHT;
        } else if (currentAngle >= 22.5 & currentAngle <= 67.5) {
            return RockerView.RockerEvent.RIGHT_UP;
        } else if (currentAngle > 67.5 & currentAngle < 112.5) {
            return RockerView.RockerEvent.UP;
        } else if (currentAngle >= 112.5 & currentAngle <= 157.5) {
            return RockerView.RockerEvent.LEFT_UP;
        } else if (currentAngle > 157.5 & currentAngle < 202.5) {
            return RockerView.RockerEvent.LEFT;
        } else if (currentAngle >= 202.5 & currentAngle <= 247.5) {
            return RockerView.RockerEvent.LEFT_DOWN;
        } else if (currentAngle > 247.5 & currentAngle < 292.5) {
            return RockerView.RockerEvent.DOWN;
        } else if (currentAngle >= 292.5 & currentAngle < 337.5) {
            return RockerView.RockerEvent.RIGHT_DOWN;
        } else {
            return RockerView.RockerEvent.NONE;
        }
    }

    public static int getLeftRockerStatus(RockerView.RockerEvent event) {
        switch (event) {
            case LEFT:
                leftRockerStatus = RKKeyEvent.KEY_LEFT.getInt();
                break;
            case RIGHT:
                leftRockerStatus = RKKeyEvent.KEY_RIGHT.getInt();
                break;
            case UP:
                leftRockerStatus = RKKeyEvent.KEY_UP.getInt();
                break;
            case DOWN:
                leftRockerStatus = RKKeyEvent.KEY_DOWN.getInt();
                break;
            case LEFT_UP:
                // Diagonals add two distinct bits, e.g. LEFT_UP = 1 + 4 = 5.
                leftRockerStatus = RKKeyEvent.KEY_LEFT.getInt() + RKKeyEvent.KEY_UP.getInt();
                break;
            case LEFT_DOWN:
                leftRockerStatus = RKKeyEvent.KEY_LEFT.getInt() + RKKeyEvent.KEY_DOWN.getInt();
                break;
            case RIGHT_UP:
                leftRockerStatus = RKKeyEvent.KEY_RIGHT.getInt() + RKKeyEvent.KEY_UP.getInt();
                break;
            case RIGHT_DOWN:
                leftRockerStatus = RKKeyEvent.KEY_RIGHT.getInt() + RKKeyEvent.KEY_DOWN.getInt();
                break;
            case NONE:
                // The result is also kept in leftRockerStatus, which holds the last computed
                // value; a null event makes the switch throw NullPointerException.
                leftRockerStatus = 0;
                break;
        }
        return leftRockerStatus;
    }

    public static int getRightRockerStatus(RockerView.RockerEvent event) {
        switch (event) {
            case LEFT:
                rightRockerStatus = RKKeyEvent.KEY_RR_LEFT.getInt();
                break;
            case RIGHT:
                rightRockerStatus = RKKeyEvent.KEY_RR_RIGHT.getInt();
                break;
            case UP:
                rightRockerStatus = RKKeyEvent.KEY_RR_UP.getInt();
                break;
            case DOWN:
                rightRockerStatus = RKKeyEvent.KEY_RR_DOWN.getInt();
                break;
            case LEFT_UP:
                // For example, LEFT_UP gives 8192 + 32768 = 40960.
                rightRockerStatus = RKKeyEvent.KEY_RR_LEFT.getInt() + RKKeyEvent.KEY_RR_UP.getInt();
                break;
            case LEFT_DOWN:
                rightRockerStatus = RKKeyEvent.KEY_RR_LEFT.getInt() + RKKeyEvent.KEY_RR_DOWN.getInt();
                break;
            case RIGHT_UP:
                rightRockerStatus = RKKeyEvent.KEY_RR_RIGHT.getInt() + RKKeyEvent.KEY_RR_UP.getInt();
                break;
            case RIGHT_DOWN:
                rightRockerStatus = RKKeyEvent.KEY_RR_RIGHT.getInt() + RKKeyEvent.KEY_RR_DOWN.getInt();
                break;
            case NONE:
                rightRockerStatus = 0;
                break;
        }
        return rightRockerStatus;
    }

    public static RockerView.RockerEvent getEventByPoint(float x, float y) {
        LogX.i("getEventByPoint x = "+x+", y = "+y);
        return GamePadHockHelper.getRockerEvent(GamePadHockHelper.getAngleConvert(GamePadHockHelper.getRadian(x, y)));
    }

    private static int getAngleConvert(float radian) {
        if (radian == NONE_CODE) {
            return -1;
        } else {
            // Radians become rounded degrees in [-180, 180]. A negative value (ay > 0) is negated
            // to 1..180, and a non-negative one becomes 360 - current. So ax = 1, ay = 0 gives 0
            // and then 360, while ax = 0, ay = -1 gives 90 and then 270.
            int current = (int) Math.round((radian / Math.PI) * 180);
            if (current < 0) {
                return -current;
            } else {
                return (180 - current) + 180;
            }
        }
    }

    public static float getRadian(float ax, float ay) {
        if (Math.abs(0 - ax) < THRESHOLD && Math.abs(0 - ay) < THRESHOLD) {
            return NONE_CODE;
        } else {
            float r = (float) Math.sqrt(ax * ax + ay * ay);
            // acos of the cosine gives an unsigned angle in [0, π]; negating it when ay > 0 sends
            // those points to the first half-circle after getAngleConvert.
            return (float) Math.acos(ax / r) * (ay > 0 ? -1 : 1);
        }
    }

}
