/*
 * Binds one dynamic effect config into a list row. The icon is decoded from assets and tinted by
 * selection state, and the label is looked up by resource name.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.extraphoto.R;
import com.miui.extraphoto.common.utils.AssetsUtils;
import com.miui.extraphoto.common.utils.anim.FolmeUtil;

class DynamicItemHolder extends RecyclerView.ViewHolder {
    private ImageView mImageView;
    private TextView mNameView;

    DynamicItemHolder(Context context, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(R.layout.refocus_layout_item, parent, false));
        FolmeUtil.setDefaultTouchAnim(itemView, null);

        mImageView = itemView.findViewById(R.id.icon);
        mNameView = itemView.findViewById(R.id.name);
    }

    public void setData(DynamicConfig config, boolean selected) {
        mImageView.setImageBitmap(AssetsUtils.loadResourceFileBitmap(mImageView.getContext().getAssets(), config.getIconPath()));
        if (selected) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour: black when selected,
            // white otherwise.
            mImageView.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_IN);
        } else {
            mImageView.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
        }

        // The string id is resolved at runtime from the config's resource name in this app's
        // package; getIdentifier yields 0 when no such name exists.
        int nameId = mNameView.getResources().getIdentifier(config.nameResName, "string", mNameView.getContext().getPackageName());
        mNameView.setText(nameId);
    }
}
