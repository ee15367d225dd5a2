/*
 * Frame layout that overwrites its own start and end margins every time its layout params are set:
 * a fixed horizontal inset on waterfall screens, zero otherwise, whatever the incoming params
 * held.
 */
package com.miui.extraphoto.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.miui.extraphoto.common.R;
import com.miui.extraphoto.common.utils.ScreenUtils;

public class ProtectiveFrameLayout extends FrameLayout {
    public ProtectiveFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProtectiveFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        addProtectiveArea(this);
    }

    private void addProtectiveArea(View view) {
        if (view == null || view.getContext() == null) {
            return;
        }
        int horizontalProtectedSize = 0;
        if (ScreenUtils.isWaterFallScreen()) {
            horizontalProtectedSize = view.getResources().getDimensionPixelSize(R.dimen.editor_waterfall_screen_horizontal_protect_size);
        }
        // The params must be MarginLayoutParams or a subclass; any other type makes this cast
        // throw ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (layoutParams != null) {
            // Changed in place on the object just stored by super.setLayoutParams.
            layoutParams.setMarginStart(horizontalProtectedSize);
            layoutParams.setMarginEnd(horizontalProtectedSize);
        }
    }
}
