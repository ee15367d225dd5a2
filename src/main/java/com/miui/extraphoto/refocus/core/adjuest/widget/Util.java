/*
 * Reports whether a context's resource configuration lays views out right to left.
 */
package com.miui.extraphoto.refocus.core.adjuest.widget;

import android.content.Context;
import android.view.View;

final class Util {
    static boolean isLayoutRTL(Context context) {
        // A null context counts as left to right instead of throwing.
        if (context == null) {
            return false;
        }
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
