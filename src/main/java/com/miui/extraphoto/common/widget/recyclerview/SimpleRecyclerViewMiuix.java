package com.miui.extraphoto.common.widget.recyclerview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView laid out as a horizontal list unless given another layout manager.
 */
public class SimpleRecyclerViewMiuix extends RecyclerView {
    public SimpleRecyclerViewMiuix(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, HORIZONTAL, false));
    }

    /**
     * The spring is the bounce at the list's ends.
     */
    public void setSpringEnabled(boolean enabled) {
        setOverScrollMode(enabled ? OVER_SCROLL_ALWAYS : OVER_SCROLL_NEVER);
    }
}
