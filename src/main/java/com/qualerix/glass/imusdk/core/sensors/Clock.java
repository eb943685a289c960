package com.qualerix.glass.imusdk.core.sensors;

/**
 * Abstraction over a nanosecond time source; SystemClock delegates to System.nanoTime().
 */
public interface Clock {
    /**
     * Identical to {@link System#nanoTime()}.
     */
    long nanoTime();
}
