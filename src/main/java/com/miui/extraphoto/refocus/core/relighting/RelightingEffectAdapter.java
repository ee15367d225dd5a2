/*
 * Feeds relighting configs to a RecyclerView and tracks one selected position through a
 * Selectable.Delegator. The isMovie flag, fixed at construction, picks the row holder used for
 * every row.
 */
package com.miui.extraphoto.refocus.core.relighting;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.extraphoto.common.widget.recyclerview.Adapter;
import com.miui.extraphoto.common.widget.recyclerview.Selectable;

import java.util.List;

public class RelightingEffectAdapter extends Adapter<AbstractRelightingItemHolder> implements Selectable {

    private Context mContext;
    private boolean mIsMovie;
    private List<RelightingConfig> mRelightingConfigs;

    public RelightingEffectAdapter(Context context, List<RelightingConfig> configs, boolean isMovie) {
        mIsMovie = isMovie;
        mContext = context;
        // The initial selection is position 0.
        mDelegator = new Selectable.Delegator(0);
        mRelightingConfigs = configs;
    }

    @Override
    public AbstractRelightingItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mIsMovie) {
            return new MovieRelightingItemHolder(mContext, parent);
        } else {
            return new RelightingItemHolder(mContext, parent);
        }
    }

    @Override
    public void onBindViewHolder(AbstractRelightingItemHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // setData receives whether this row is the current selection, and then the delegator
        // applies its own binding.
        holder.setData(mRelightingConfigs.get(position), mDelegator.getSelection() == position);
        mDelegator.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        return mRelightingConfigs == null ? 0 : mRelightingConfigs.size();
    }

    public void setSelection(int selection) {
        // Notifies both the old and the new position so both rows rebind; for example, moving from
        // 2 to 5 rebinds rows 2 and 5. Selecting the current position notifies it twice.
        notifyItemChanged(mDelegator.getSelection());
        mDelegator.setSelection(selection);
        notifyItemChanged(mDelegator.getSelection());
    }

    public int getSelection() {
        return mDelegator.getSelection();
    }

    /**
     * Created in the constructor and shared by selection, binding and the attach callbacks.
     */
    private Delegator mDelegator;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The delegator is attached and detached together with the adapter.
        mDelegator.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mDelegator.onDetachedFromRecyclerView(recyclerView);
    }

    public List<RelightingConfig> getRelightingConfigs() {
        return this.mRelightingConfigs;
    }
}
