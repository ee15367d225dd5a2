/*
 * Binds one relighting option to a list row: the constructor inflates the item layout and adds the
 * default touch animation, then setData fills the row's icon and label from a RelightingConfig.
 */
package com.miui.extraphoto.refocus.core.relighting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.extraphoto.R;
import com.miui.extraphoto.common.utils.AssetsUtils;
import com.miui.extraphoto.common.utils.anim.FolmeUtil;

class RelightingItemHolder extends AbstractRelightingItemHolder {
    private ImageView mImageView;
    private final TextView name;

    RelightingItemHolder(Context context, ViewGroup viewGroup) {
        super(LayoutInflater.from(context).inflate(R.layout.refocus_layout_item, viewGroup, false));

        FolmeUtil.setDefaultTouchAnim(itemView, null);
        mImageView = (ImageView) itemView.findViewById(R.id.icon);
        name = (TextView) itemView.findViewById(R.id.name);
    }

    @Override
    public void setData(RelightingConfig item, boolean isTagSelect) {
        // The icon is decoded from the app's assets on every bind, using the config's icon path.
        mImageView.setImageBitmap(AssetsUtils.loadResourceFileBitmap(mImageView.getContext().getAssets(), item.getIconPath()));
        if (isTagSelect) {
            // SRC_IN keeps the icon's alpha but replaces its color, so the selected item is drawn
            // solid black and the others solid white.
            mImageView.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        } else {
            mImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        // The label is looked up at run time by resource name among this package's string
        // resources.
        name.setText(name.getResources().getIdentifier(item.nameResName, "string", name.getContext().getPackageName()));
    }
}
