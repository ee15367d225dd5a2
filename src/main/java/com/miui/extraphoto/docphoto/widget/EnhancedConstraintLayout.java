/*
 * A ConstraintLayout that exposes its horizontal position as a fraction of its own width, for
 * width-relative movement, and requests system window fitting again each time it is attached.
 */
package com.miui.extraphoto.docphoto.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class EnhancedConstraintLayout extends ConstraintLayout {
    public EnhancedConstraintLayout(Context context) {
        super(context);
    }

    public EnhancedConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXFraction() {
        final int width = getWidth();
        return width == 0 ? 0 : getX() / getWidth();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestFitSystemWindows();
    }

    public void setXFraction(float xFraction) {
        final int width = getWidth();
        // With zero width the view is placed at Integer.MIN_VALUE, far off screen, instead of at x
        // 0.
        setX((width > 0) ? (xFraction * width) : Integer.MIN_VALUE);
    }
}
