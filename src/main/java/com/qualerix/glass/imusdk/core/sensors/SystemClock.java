/*
 * Clock that returns System.nanoTime directly.
 */
package com.qualerix.glass.imusdk.core.sensors;

public class SystemClock implements Clock {
    @Override
    public long nanoTime() {
        return System.nanoTime();
    }
}
