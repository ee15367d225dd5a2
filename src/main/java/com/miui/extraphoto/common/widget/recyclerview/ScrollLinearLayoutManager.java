/*
 * LinearLayoutManager whose smooth scrolls run through a SmoothScrollerController supplied by the
 * caller, falling back to the default behaviour when none is set.
 */
package com.miui.extraphoto.common.widget.recyclerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager whose smooth scrolls go through the given scroller.
 */
public class ScrollLinearLayoutManager extends LinearLayoutManager {
    private SmoothScrollerController mSmoothScroller;

    public ScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setSmoothScroller(SmoothScrollerController smoothScroller) {
        mSmoothScroller = smoothScroller;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (mSmoothScroller == null) {
            super.smoothScrollToPosition(recyclerView, state, position);
            return;
        }
        // The same scroller object serves every smooth scroll and is given the new target each
        // time before it starts.
        mSmoothScroller.setTargetPosition(position);
        startSmoothScroll(mSmoothScroller);
    }
}
