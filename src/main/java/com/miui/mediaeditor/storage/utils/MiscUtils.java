/*
 * Null-tolerant helpers: closeSilently logs a close failure instead of throwing it, isEmpty treats
 * null like an empty collection, and isValid is its opposite.
 */
package com.miui.mediaeditor.storage.utils;

import java.util.Collection;

public abstract class MiscUtils {
    private static final String TAG = "MiscUtils";

    public static void closeSilently(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            XLog.w(TAG, e);
        }
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isValid(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
