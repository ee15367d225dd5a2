/*
 * RecyclerView adapter for a list of EnhanceConfig entries with a single selection, which
 * Selectable.Delegator tracks. Binding fills text, icon and indicator animation, then tells the
 * holder whether the row is selected and editable; a selected row also plays its indicator.
 * setSelection redraws both the new row and the previously selected row, and setEditable changes
 * the shared config object in place.
 */
package com.miui.extraphoto.docphoto.document;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.extraphoto.common.widget.recyclerview.Adapter;
import com.miui.extraphoto.common.widget.recyclerview.Selectable;
import com.miui.extraphoto.docphoto.R;

import java.util.List;

public class EnhanceItemAdapter extends Adapter<EnhanceItemHolder> {
    /**
     * Starts at 0, not at the constructor's selection, so the first setSelection call redraws row
     * 0 as the previous row.
     */
    private int mLastSelectIndex;
    private Context mContext;
    private Selectable.Delegator mDelegator;
    /**
     * An untyped list; each entry is cast to EnhanceConfig when it is read, so any other element
     * type fails at bind time.
     */
    private List mEnhanceConfigs;

    public EnhanceItemAdapter(Context context, List enhanceConfigs, Selectable.Selector selector, int selection) {
        mContext = context;
        mDelegator = new Selectable.Delegator(selection, selector);
        mEnhanceConfigs = enhanceConfigs;
    }

    @Override
    public EnhanceItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = getInflater().inflate(R.layout.doc_photo_enhance_item_version3, parent, false);
        return new EnhanceItemHolder(view);
    }

    @Override
    public void onBindViewHolder(EnhanceItemHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        mDelegator.onBindViewHolder(holder, position);
        holder.mTextView.setText(((EnhanceConfig) mEnhanceConfigs.get(position)).mText);
        holder.mIconView.setImageResource(((EnhanceConfig) mEnhanceConfigs.get(position)).mIcon);
        // A positive indicator uses that entry's own animation; 0, the factory default, falls back
        // to the shared indicator animation.
        if (((EnhanceConfig) mEnhanceConfigs.get(position)).mIndicator > 0) {
            holder.mConfigIndicator.setAnimation(((EnhanceConfig) mEnhanceConfigs.get(position)).mIndicator);
        } else {
            holder.mConfigIndicator.setAnimation(R.raw.lottie_filter_configable_indicator);
        }

        // A row shows the indicator only when it is both selected and editable; see
        // EnhanceItemHolder.setState.
        boolean isSelected = position == mDelegator.getSelection();
        holder.setState(isSelected, isEditable(position));
        if (isSelected) {
            holder.setConfigIndicator();
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return mEnhanceConfigs == null ? 0 : mEnhanceConfigs.size();
    }

    public void setSelection(int newSelection) {
        mDelegator.setSelection(newSelection);
        // The new row and the last selected row are both redrawn, so exactly one row shows as
        // selected. If they are the same index, that row is notified twice.
        notifyItemChanged(newSelection);
        notifyItemChanged(mLastSelectIndex);
        mLastSelectIndex = newSelection;
    }

    public int getSelection() {
        return mDelegator.getSelection();
    }

    public boolean isEditable(int position) {
        return ((EnhanceConfig) mEnhanceConfigs.get(position)).mEditable;
    }

    public void setEditable(int position, boolean editable) {
        ((EnhanceConfig) mEnhanceConfigs.get(position)).mEditable = editable;
        notifyItemChanged(position);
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


}
