/*
 * Row view for the movie relighting list; it shows an asset icon and a name label resolved by
 * resource name.
 */
package com.miui.extraphoto.refocus.core.relighting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.extraphoto.R;
import com.miui.extraphoto.common.utils.AssetsUtils;
import com.miui.extraphoto.common.utils.anim.FolmeUtil;

class MovieRelightingItemHolder extends AbstractRelightingItemHolder {

    private ImageView mImageView;
    private final TextView mNameView;

    MovieRelightingItemHolder(Context context, ViewGroup parent) {
        // Inflated without attaching to the parent, because RecyclerView attaches rows itself.
        super(LayoutInflater.from(context).inflate(R.layout.refocus_layout_movie_item, parent, false));
        FolmeUtil.setDefaultTouchAnim(this.itemView, null);
        mImageView = itemView.findViewById(R.id.icon);
        mNameView = itemView.findViewById(R.id.name);
    }

    @Override
    public void setData(RelightingConfig config, boolean selected) {
        // The icon path is relativePath plus icon, and the bitmap is loaded from the app assets on
        // every bind.
        mImageView.setImageBitmap(AssetsUtils.loadResourceFileBitmap(mImageView.getContext().getAssets(), config.getIconPath()));
        // The label is looked up at bind time as a string resource, by its name, in this package.
        mNameView.setText(mNameView.getResources().getIdentifier(config.nameResName, "string", mNameView.getContext().getPackageName()));
        // Effect type 0 hides the label with INVISIBLE, which keeps its layout space.
        if (config.getEffectType() == 0) {
            mNameView.setVisibility(View.INVISIBLE);
        } else {
            mNameView.setVisibility(View.VISIBLE);
        }
    }
}
