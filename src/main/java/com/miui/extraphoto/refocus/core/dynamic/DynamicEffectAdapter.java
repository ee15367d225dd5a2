/*
 * Recycler adapter listing dynamic configs with one selected row. Selection state lives in a
 * Delegator that starts at position 0, and each bind passes the holder its config plus whether its
 * row is selected. Attach and detach are forwarded to the delegator as well.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.extraphoto.common.widget.recyclerview.Adapter;
import com.miui.extraphoto.common.widget.recyclerview.Selectable;

import java.util.ArrayList;
import java.util.List;

class DynamicEffectAdapter extends Adapter<DynamicItemHolder> implements Selectable {
    /**
     * Returned directly by getDynamicConfigs, so callers change this list in place, and the
     * RecyclerView sees those changes only after a notify call.
     */
    private List<DynamicConfig> mDynamicConfigs = new ArrayList<>();
    private Context mContext;
    private Delegator mDelegator;

    DynamicEffectAdapter(Context context) {
        this.mContext = context;
        this.mDelegator = new Delegator(0);
    }

    @Override
    public DynamicItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DynamicItemHolder(mContext, parent);
    }

    @Override
    public void onBindViewHolder(DynamicItemHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The selected flag is computed at bind time, so a row's highlight changes only when that
        // row is rebound.
        holder.setData(mDynamicConfigs.get(position), mDelegator.getSelection() == position);
        mDelegator.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return mDynamicConfigs == null ? 0 : mDynamicConfigs.size();
    }

    @Override
    public void setSelection(int position) {
        // The old position is notified before the change and the new one after, so both rows
        // rebind: the old row loses its highlight and the new one gains it. Selecting the current
        // row just notifies it twice.
        notifyItemChanged(mDelegator.getSelection());
        mDelegator.setSelection(position);
        notifyItemChanged(mDelegator.getSelection());
    }

    @Override
    public int getSelection() {
        return mDelegator.getSelection();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mDelegator.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mDelegator.onDetachedFromRecyclerView(recyclerView);
    }

    public List<DynamicConfig> getDynamicConfigs() {
        return mDynamicConfigs;
    }
}
