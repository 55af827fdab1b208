/*
 * Returns the current wall-clock time in milliseconds, boxed as a Long.
 */
package com.dalvotec.util;

public final class TimeUtil {
    private static Long now() {
        return System.currentTimeMillis();
    }
}
