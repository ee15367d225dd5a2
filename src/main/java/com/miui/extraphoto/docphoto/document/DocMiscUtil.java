/*
 * Reports whether the default locale lays text out right to left, using the platform's locale
 * direction rules.
 */
package com.miui.extraphoto.docphoto.document;

import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

public abstract class DocMiscUtil {
    public static boolean isRTLDirection() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }
}
