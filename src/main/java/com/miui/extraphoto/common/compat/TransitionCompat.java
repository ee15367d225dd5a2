/*
 * Adds a transition target by name, and throws UnsupportedOperationException below API 21 instead
 * of calling the name-based addTarget.
 */
package com.miui.extraphoto.common.compat;

import android.os.Build;
import android.transition.Transition;

public class TransitionCompat {
    public static void addTarget(Transition transition, String targetName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException("not support before v21");
        }
        transition.addTarget(targetName);
    }
}
