/*
 * Holds the views for one enhancement item and switches between the static icon and a Lottie
 * indicator. setState hides the indicator for unselected or non-editable rows. For a selected
 * editable row it hides the icon and fades the indicator in with Folme. setConfigIndicator plays
 * the indicator animation, and a detach listener jumps it to its last frame, so a recycled view
 * never shows it part-way through.
 */
package com.miui.extraphoto.docphoto.document;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.miui.extraphoto.common.utils.anim.FolmeUtil;
import com.miui.extraphoto.docphoto.R;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.utils.EaseManager;

public class EnhanceItemHolder extends RecyclerView.ViewHolder {
    public ImageView mIconView;
    public TextView mTextView;
    public LottieAnimationView mConfigIndicator;

    public EnhanceItemHolder(View itemView) {
        super(itemView);
        FolmeUtil.setDefaultTouchAnim(itemView, null);
        mIconView = itemView.findViewById(R.id.icon);
        mTextView = itemView.findViewById(R.id.text);
        mConfigIndicator = itemView.findViewById(R.id.indicator);
        mConfigIndicator.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The animation jumps to its final frame and is cancelled, so a view that is
                // reattached or recycled starts from a finished state.
                mConfigIndicator.setProgress(1.0f);
                mConfigIndicator.cancelAnimation();
            }
        });
    }

    public void setConfigIndicator() {
        // Playback is posted to the view's message queue, so it starts after the current bind has
        // finished.
        mConfigIndicator.post(new Runnable() {
            @Override
            public void run() {
                mConfigIndicator.playAnimation();
            }
        });
    }

    public void setState(boolean isSelected, boolean editable) {
        final String KEY_ALPHA = "item_alpha";
        final float ALPHA_FROM = 0f;
        final float ALPHA_TO = 1f;
        final float TOTAL_DURATION = 200;
        AnimState from = new AnimState("showFrom").add(KEY_ALPHA, ALPHA_FROM);
        AnimState to = new AnimState("showTo").add(KEY_ALPHA, ALPHA_TO);
        // The alpha fade uses Folme easing with a duration of 200.
        AnimConfig config = new AnimConfig().setSpecial(KEY_ALPHA, EaseManager.getStyle(6, TOTAL_DURATION), new float[0]);

        if (!isSelected) {
            mIconView.setVisibility(View.VISIBLE);
            mConfigIndicator.setVisibility(View.GONE);
        } else {
            if (editable) {
                // INVISIBLE, rather than GONE, keeps the icon's space in the layout while the
                // indicator is drawn in its place. The indicator's alpha is animated from 0 to 1.
                mIconView.setVisibility(View.INVISIBLE);
                mConfigIndicator.setVisibility(View.VISIBLE);
                Folme.useAt(mConfigIndicator).state().setTo(from).to(to, config);
            } else {
                mIconView.setVisibility(View.VISIBLE);
                mConfigIndicator.setVisibility(View.GONE);
            }
        }
    }

}
