package com.qualerix.axr.phone.glassdevice.util;

/**
 * The calling thread's stack as text, for warning logs.
 */
public class StackUtil {
    public static String getStack() {
        StringBuilder builder = new StringBuilder();
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // 0 is getStackTrace, 1 is this method; the caller starts at 2.
        for (int i = 2; i < elements.length; i++) {
            builder.append("\tat ").append(elements[i]).append('\n');
        }
        return builder.toString();
    }
}
