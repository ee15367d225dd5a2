/*
 * Base smooth scroller that gets the scroll direction toward a target by asking the attached
 * LinearLayoutManager.
 */
package com.miui.extraphoto.common.widget.recyclerview;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;

public abstract class SmoothScrollerController extends LinearSmoothScroller {

    public SmoothScrollerController(Context context) {
        super(context);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) getLayoutManager()).computeScrollVectorForPosition(targetPosition);
        }
        // Any other layout manager, or none at all, gets a zero vector.
        return new PointF();
    }

}
