/*
 * Caches the result of onInit on the first get, including a null result, since resolution is
 * tracked by a flag and not by the value.
 */
package com.miui.mediaeditor.storage.utils;

/**
 * 延迟初始化的值，仅在首次 get 时调用 onInit 计算并缓存结果
 */
public abstract class LazyValue<P, V> {

    private volatile boolean mResolved = false;
    private volatile V mValue;

    private synchronized void init(P obj) {
        if (!mResolved) {
            mValue = onInit(obj);
            // The flag is set after the value, so a reader that sees it true without locking also
            // sees the value.
            mResolved = true;
        }
    }

    /**
     * 如需传递 init 的参数，最好保证每次调用传递的参数都相同
     */
    public final V get(P obj) {
        if (!mResolved) {
            init(obj);
        }
        return mValue;
    }

    protected abstract V onInit(P obj);
}
