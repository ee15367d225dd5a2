package com.miui.extraphoto.common.feature.watermark;

import com.google.gson.Gson;

public abstract class GsonUtils {
    private static final Gson GSON = new Gson();

    @SuppressWarnings("unchecked")
    public static Object fromJson(String text, Class valueType) {
        return GSON.fromJson(text, valueType);
    }
}
