/*
 * Builds a list dialog from resource ids handed to the setters before it is shown, keeping those
 * ids across recreation through the saved-state bundle. onSaveInstanceState writes the three ids
 * and onCreateDialog reads them back, falling back to the field values when a key is absent. The
 * click listeners are not saved, so a recreated instance only has the listeners set on it again.
 */
package com.miui.extraphoto.common.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.miui.extraphoto.common.R;

import miuix.appcompat.app.AlertDialog;

public class ListDialogFragment extends SafeDialogFragment {
    private int mTitleResId, mItemsResId, mNegativeResId;
    private DialogInterface.OnClickListener mOnItemClickListener;
    private DialogInterface.OnClickListener mNegativeClickListener;

    public void setTitle(int titleResId) {
        this.mTitleResId = titleResId;
    }

    public void setItems(int itemsResId, DialogInterface.OnClickListener onItemClickListener) {
        this.mItemsResId = itemsResId;
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setNegativeButton(int negativeResId, DialogInterface.OnClickListener clickListener) {
        this.mNegativeResId = negativeResId;
        this.mNegativeClickListener = clickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A non-null bundle means recreation; the stored ids replace the fields, which are 0 on a
        // fresh instance unless set again.
        if (savedInstanceState != null) {
            mTitleResId = savedInstanceState.getInt("list_dialog_title_res_id", mTitleResId);
            mItemsResId = savedInstanceState.getInt("list_dialog_items_res_id", mItemsResId);
            mNegativeResId = savedInstanceState.getInt("list_dialog_negative_res_id", mNegativeResId);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog_Theme_Dark)
                .setItems(mItemsResId, mOnItemClickListener);
        // 0 means the title or negative button was never set, so that part is left out.
        if (mTitleResId != 0) {
            builder.setTitle(mTitleResId);
        }
        if (mNegativeResId != 0) {
            builder.setNegativeButton(mNegativeResId, mNegativeClickListener);
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("list_dialog_title_res_id", mTitleResId);
        outState.putInt("list_dialog_items_res_id", mItemsResId);
        outState.putInt("list_dialog_negative_res_id", mNegativeResId);
    }
}
