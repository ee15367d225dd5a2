/*
 * Shows short toasts from text or a string resource; the resource overload resolves the text
 * through the same context first.
 */
package com.miui.extraphoto.common.utils;

import android.content.Context;
import android.widget.Toast;

public abstract class ToastUtils {
    public static void makeText(Context context, int resId) {
        makeText(context, context.getText(resId));
    }

    public static void makeText(Context context, CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
