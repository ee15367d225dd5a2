/*
 * Scale detector that, at construction, passes the px_100 dimension, in whole pixels, to the base
 * detector's setScaleMinSpan.
 */
package com.miui.extraphoto.common.view;

import android.content.Context;

import com.miui.extraphoto.common.R;

public class SensitiveScaleGestureDetector extends ScaleGestureDetector {
    public SensitiveScaleGestureDetector(Context context, OnScaleGestureListener listener) {
        super(context, listener);
        setScaleMinSpan(context.getResources().getDimensionPixelSize(R.dimen.px_100));
    }
}
