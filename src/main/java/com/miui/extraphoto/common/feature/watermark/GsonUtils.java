/*
 * Parses JSON text into the given class with one shared Gson instance.
 */
package com.miui.extraphoto.common.feature.watermark;

import com.google.gson.Gson;

public abstract class GsonUtils {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String text, Class<T> valueType) {
        return GSON.fromJson(text, valueType);
    }
}
