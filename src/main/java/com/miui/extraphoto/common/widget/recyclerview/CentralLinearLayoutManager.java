/*
 * Linear layout manager that smooth-scrolls by centering the requested item rather than just
 * bringing it on screen.
 */
package com.miui.extraphoto.common.widget.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CentralLinearLayoutManager extends LinearLayoutManager {

    protected CenterSmoothScrollerController mSmoothScrollerController;

    public CentralLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Only this constructor creates the scroller; any other construction path would leave the
        // field null and make smooth scrolling do nothing.
        init(context);
    }

    private void init(Context context) {
        mSmoothScrollerController = new CenterSmoothScrollerController(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The one scroller object is reused for every request, with its target reset each time
        // before it is started.
        if (mSmoothScrollerController != null) {
            mSmoothScrollerController.setTargetPosition(position);
            startSmoothScroll(mSmoothScrollerController);
        }
    }
}
