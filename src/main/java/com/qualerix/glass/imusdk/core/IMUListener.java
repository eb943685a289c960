/*
 * Callback that IMUManager calls with each new horizontal head angle.
 */
package com.qualerix.glass.imusdk.core;

public interface IMUListener {
    /**
     *
     * @param angel
     * 当左右转头时，传回的水平角度（0 - 360）
     *
     */
    void onSensor(float angel);
}
