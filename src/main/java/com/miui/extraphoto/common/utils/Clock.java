/*
 * Measures the wall-clock milliseconds elapsed since newInstance created the object.
 */
package com.miui.extraphoto.common.utils;

public class Clock {
    private long start;

    private Clock() {
        start = System.currentTimeMillis();
    }

    public static Clock newInstance() {
        return new Clock();
    }

    /**
     * Uses currentTimeMillis, so system clock changes can skew the result.
     */
    public long duration() {
        return System.currentTimeMillis() - start;
    }
}
