/*
 * RecyclerView adapter base that keeps the attached RecyclerView and an inflater built from its
 * context, and connects each bound item view to an OnItemClickListener. Subclasses that override
 * onBindViewHolder must call super to keep item clicks.
 */
package com.miui.extraphoto.common.widget.recyclerview;

import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter whose item clicks go to an OnItemClickListener.
 */
public abstract class Adapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private RecyclerView mRecyclerView;
    /**
     * Set in onAttachedToRecyclerView, so it is null until the first attach; unlike mRecyclerView
     * it is not cleared on detach.
     */
    private LayoutInflater mInflater;
    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.itemView.setOnClickListener(v -> {
            // Read at click time rather than captured at bind, so it stays right after items move;
            // NO_POSITION, for example during a removal, drops the click.
            int adapterPosition = holder.getBindingAdapterPosition();
            if (mOnItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                mOnItemClickListener.OnItemClick(mRecyclerView, v, adapterPosition);
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mInflater = LayoutInflater.from(recyclerView.getContext());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }
}
