/*
 * Item decoration that gives each item of a vertical list fixed blank space on all sides, swapping
 * start and end in right-to-left layouts.
 */
package com.miui.extraphoto.common.widget.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Blank space around and between the items of a vertical list.
 */
public class VerticalBlankDivider extends RecyclerView.ItemDecoration {
    private final int mTop, mBottom, mStart, mEnd, mInterval;

    public VerticalBlankDivider(int top, int bottom, int start, int end, int interval) {
        mTop = top;
        mBottom = bottom;
        mStart = start;
        mEnd = end;
        mInterval = interval;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Only the first item gets mTop above it and every other item gets mInterval; only the
        // last gets mBottom below, so three items with top 16 and interval 8 get 16, 8 and 8 above
        // them.
        outRect.set(rtl ? mEnd : mStart, position == 0 ? mTop : mInterval,
                rtl ? mStart : mEnd, position == state.getItemCount() - 1 ? mBottom : 0);
    }
}
