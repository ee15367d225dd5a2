/*
 * Null-safe emptiness check: a null collection counts as empty.
 */
package com.miui.extraphoto.common.utils;

import java.util.Collection;

public class CollectionUtils {
    public static boolean empty(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }
}
