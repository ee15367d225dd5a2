/*
 * Computes a value once, on the first get, from that call's argument; the result is cached under a
 * lock, and later calls ignore their argument.
 */
package com.miui.extraphoto.common.utils;

public abstract class LazyValue {
    private volatile boolean mResolved = false;
    private volatile Object mValue;

    private synchronized void init(Object arg) {
        if (!mResolved) {
            mValue = onInit(arg);
            mResolved = true;
        }
    }

    public final Object get(Object arg) {
        if (!mResolved) {
            init(arg);
        }

        return mValue;
    }

    protected abstract Object onInit(Object arg);
}
