/*
 * Contract for adapters with one selected position, plus a Delegator that an adapter can hold to
 * store that position and mark items while they are bound. The Delegator only stores the
 * selection, and setSelection notifies nothing, so it is up to the adapter to rebind the items
 * that changed.
 */
package com.miui.extraphoto.common.widget.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An adapter with one selected item; the Delegator keeps the selection and marks the bound items.
 */
public interface Selectable {
    void setSelection(int selection);

    int getSelection();

    interface Selector {
        void select(View itemView, boolean selected);
    }

    class Delegator {
        private final Selector mSelector;
        private int mSelection;

        public Delegator(int selection) {
            this(selection, null);
        }

        /**
         * With no Selector, bound views are marked through View.setSelected, which a state-list
         * drawable can show.
         */
        public Delegator(int selection, Selector selector) {
            mSelection = selection;
            mSelector = selector;
        }

        public int getSelection() {
            return mSelection;
        }

        public void setSelection(int selection) {
            mSelection = selection;
        }

        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every bound item is set one way or the other, so a recycled view that was selected
            // before gets cleared.
            boolean selected = position == mSelection;
            if (mSelector != null) {
                mSelector.select(holder.itemView, selected);
            } else {
                holder.itemView.setSelected(selected);
            }
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }
    }
}
