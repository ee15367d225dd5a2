/*
 * Base view holder for relighting list rows; the adapter binds each row through setData with its
 * config and selection state.
 */
package com.miui.extraphoto.refocus.core.relighting;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

abstract class AbstractRelightingItemHolder extends RecyclerView.ViewHolder {

    public AbstractRelightingItemHolder(View itemView) {
        super(itemView);
    }

    public abstract void setData(RelightingConfig config, boolean isSelected);
}
