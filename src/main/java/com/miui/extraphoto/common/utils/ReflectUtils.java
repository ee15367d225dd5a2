/*
 * Reads and writes a field by class name and field name through reflection, lifting access checks
 * first. Any failure is logged and swallowed.
 */
package com.miui.extraphoto.common.utils;

import android.util.Log;

import java.lang.reflect.Field;

public abstract class ReflectUtils {
    private static final String TAG = "ReflectUtils";

    public static Object getField(String className, Object target, String fieldName) {
        try {
            // getDeclaredField finds only fields declared by that exact class, not inherited ones.
            // For a static field, target is ignored.
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            Log.w(TAG, "getField " + className + "." + fieldName, e);
            // A failure and a field holding null both return null.
            return null;
        }
    }

    public static void setField(String className, Object target, String fieldName, Object value) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            Log.w(TAG, "setField " + className + "." + fieldName, e);
        }
    }
}
