/*
 * Popup that holds one PaintSizeView; setPaintSize sets the circle's diameter and resizes the
 * window to fit it.
 */
package com.miui.extraphoto.docphoto.ui;

import android.app.Activity;
import android.widget.PopupWindow;

import com.miui.extraphoto.docphoto.R;

/**
 * Shows the brush size as a PaintSizeView circle while the size bar is dragged.
 */
public class PaintSizePopupWindow extends PopupWindow {
    private final PaintSizeView mPaintSizeView;
    private final int mStrokeSize;

    public PaintSizePopupWindow(Activity activity) {
        super(activity);
        mPaintSizeView = new PaintSizeView(activity, null);
        mStrokeSize = (int) Math.ceil(activity.getResources().getDimension(R.dimen.doc_photo_paint_stroke_size));
        setContentView(mPaintSizeView);
        setBackgroundDrawable(null);
        setTouchable(false);
        setClippingEnabled(false);
    }

    public void setPaintSize(int paintSize) {
        mPaintSizeView.setDiameter(paintSize);
        // The window side adds the stroke, rounded up to whole pixels, on both sides, so a size of
        // 40 with a stroke of 3 gives 46.
        int side = paintSize + mStrokeSize * 2;
        setWidth(side);
        setHeight(side);
        // A popup that is already showing only takes the new size through update.
        if (isShowing()) {
            update(side, side);
        }
    }
}
