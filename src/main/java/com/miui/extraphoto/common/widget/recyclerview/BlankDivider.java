package com.miui.extraphoto.common.widget.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Blank space around and between the items of a linear list: start/end padding and the interval
 * along a horizontal list, top/bottom padding and the vertical interval along a vertical one.
 */
public class BlankDivider extends RecyclerView.ItemDecoration {
    private final int mStart, mEnd, mInterval, mTop, mBottom, mVerticalInterval;

    public BlankDivider(int startEnd, int interval) {
        this(startEnd, startEnd, interval, 0, 0, interval);
    }

    public BlankDivider(int start, int end, int interval, int top, int bottom, int verticalInterval) {
        mStart = start;
        mEnd = end;
        mInterval = interval;
        mTop = top;
        mBottom = bottom;
        mVerticalInterval = verticalInterval;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        boolean first = position == 0;
        boolean last = position == state.getItemCount() - 1;
        boolean rtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        if (manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == RecyclerView.VERTICAL) {
            outRect.set(rtl ? mEnd : mStart, first ? mTop : mVerticalInterval, rtl ? mStart : mEnd, last ? mBottom : 0);
            return;
        }
        int start = first ? mStart : mInterval;
        int end = last ? mEnd : 0;
        outRect.set(rtl ? end : start, mTop, rtl ? start : end, mBottom);
    }
}
