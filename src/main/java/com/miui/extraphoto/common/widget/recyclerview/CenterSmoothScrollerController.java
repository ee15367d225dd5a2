/*
 * Moves the target item so its center lines up with the center of the scrolling box. Before
 * centering, it shrinks the item's bounds by its left and right decoration widths, so spacing
 * added by item decorations does not shift the result. CentralLinearLayoutManager sets the target
 * position and starts this scroller.
 */
package com.miui.extraphoto.common.widget.recyclerview;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class CenterSmoothScrollerController extends SmoothScrollerController {

    public CenterSmoothScrollerController(Context context) {
        super(context);
    }

    @Override
    public int calculateDtToFit(int viewStart, int viewEnd, int boxStart,
                                int boxEnd, int snapPreference) {
        int itemLeftPadding = 0, itemRightPadding = 0;
        if (getLayoutManager() != null) {
            View view = getLayoutManager().findViewByPosition(getTargetPosition());
            if (view != null) {
                itemLeftPadding = getLayoutManager().getLeftDecorationWidth(view);
                itemRightPadding = getLayoutManager().getRightDecorationWidth(view);
                viewStart = viewStart + itemLeftPadding;
                viewEnd = viewEnd - itemRightPadding;
            }
        }
        // The result is the box center minus the view center. For example, box 0..1000 and view
        // 100..300 give 500 - 200 = 300, a shift of 300 pixels. Integer division rounds each half
        // toward zero.
        return (boxEnd + boxStart) / 2 - (viewEnd + viewStart) / 2;
    }

    @Override
    public int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }

    @Override
    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
        // This is a fixed 0.5 ms per pixel, independent of screen density.
        return 0.5f;
    }
}
