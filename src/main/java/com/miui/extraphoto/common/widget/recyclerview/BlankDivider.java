package com.miui.extraphoto.common.widget.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Blank space around and between the items of a horizontal list: start/end padding and the
 * interval along it, top/bottom padding across it (a vertical list takes VerticalBlankDivider).
 */
public class BlankDivider extends RecyclerView.ItemDecoration {
    private final int mStart, mEnd, mInterval, mTop, mBottom;

    public BlankDivider(int startEnd, int interval) {
        this(startEnd, startEnd, interval, 0, 0, interval);
    }

    public BlankDivider(int start, int end, int interval, int top, int bottom, int verticalInterval) {
        mStart = start;
        mEnd = end;
        mInterval = interval;
        mTop = top;
        mBottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        boolean first = position == 0;
        boolean last = position == state.getItemCount() - 1;
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int start = first ? mStart : mInterval;
        int end = last ? mEnd : 0;
        outRect.set(rtl ? end : start, mTop, rtl ? start : end, mBottom);
    }
}
