/*
 * Implements a two-tab switch between a portrait and an emblem tab, with a sliding background that
 * moves under the selected tab while both text colors cross-fade. A click anywhere on the view
 * toggles mIsPortrait and animates the slider toward a target X computed from cached positions,
 * the tab width and the edge distance. The mIsAniming flag shared with the animator listeners
 * blocks new clicks until the slide ends. onMeasure sizes both tabs and the slider to one common
 * width, and the rest of the view's size follows from that width.
 */
package com.miui.extraphoto.docphoto.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.extraphoto.docphoto.R;

/**
 * “正面”、“反面”两个选项卡切换的自定义view，切换时滑块以动画形式移动，文字颜色渐变
 */
public class IdCardTabView extends FrameLayout implements View.OnClickListener {
    private TextView mEmblemTabView;
    private TextView mPortraitTabView;
    private View mTabBackgroundView; // 滑块
    private TabSelectListener mTabSelectListener;

    /**
     * -1 marks a position not yet captured; onClick fills each in once, so every later target is
     * computed from these fixed bases and repeated toggles do not drift.
     */
    private float mPortraitX = -1;
    private float mEmblemX = -1;
    /**
     * Set when the slide animation starts and cleared when it ends; onClick returns early while it
     * is true.
     */
    private boolean mIsAniming;
    /**
     * Starts on the portrait tab; onClick flips it before it chooses the animation target, so
     * after the flip it names the newly chosen tab.
     */
    private boolean mIsPortrait = true;
    private View mWrapView;
    /**
     * Set in onMeasure; onClick uses it as the distance between the two slider positions.
     */
    private int mTabWidth; // tab文字view的宽度
    private int mSelectTextColor; // 被选择时tab文字颜色
    private int mUnSelectTextColor = Color.WHITE; // 未被选择的tab文字颜色
    private ArgbEvaluator mArgbEvaluator = new ArgbEvaluator();

    private int edgeDistance; // tabs距布局边缘的距离
    /**
     * Read once from the configuration in init and used to pick the slide direction in onClick.
     */
    private boolean isRTL;

    public IdCardTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mSelectTextColor = getResources().getColor(R.color.doc_photo_idcard_tab_text_color_select);
        // The layout must be inflated into this view before the findViewById lookups below, or
        // they find nothing.
        LayoutInflater.from(context).inflate(R.layout.doc_photo_idcard_tabs, this);
        mPortraitTabView = findViewById(R.id.portrait);
        mEmblemTabView = findViewById(R.id.emblem);
        mTabBackgroundView = findViewById(R.id.tab_background);
        mWrapView = findViewById(R.id.background);
        // The listener is on the whole view, so a tap on either tab, or even on the already
        // selected one, toggles the selection.
        setOnClickListener(this);
        updateSelect(mIsPortrait);
        isRTL = getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        edgeDistance = getResources().getDimensionPixelSize(R.dimen.doc_photo_idcard_tabs_padding_horizontal);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super pass must run first, because the heights below reuse each child's measured
        // height from it. For example, tab widths of 120 and 90 give mTabWidth 120, and the
        // wrapper then gets 240 plus its horizontal padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // 两个文字view取最大者作为tab默认宽度
        mTabWidth = Math.max(mPortraitTabView.getMeasuredWidth(), mEmblemTabView.getMeasuredWidth());
        // wrapView宽度为文字view宽度的2倍
        mWrapView.measure(MeasureSpec.makeMeasureSpec(2 * mTabWidth + mWrapView.getPaddingStart() + mWrapView.getPaddingEnd(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mWrapView.getMeasuredHeight() + mWrapView.getPaddingTop() + mWrapView.getPaddingBottom(), MeasureSpec.EXACTLY));
        mPortraitTabView.measure(MeasureSpec.makeMeasureSpec(mTabWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mPortraitTabView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        mEmblemTabView.measure(MeasureSpec.makeMeasureSpec(mTabWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mEmblemTabView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        mTabBackgroundView.measure(MeasureSpec.makeMeasureSpec(mTabWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mTabBackgroundView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        // 父布局宽度直接由wrapview决定
        setMeasuredDimension(mWrapView.getMeasuredWidth() + getPaddingStart() + getPaddingEnd(),
                mWrapView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }

    /**
     * 选项卡选中时的回调
     */
    public interface TabSelectListener {
        void onSelect(boolean isPortrait);
    }

    public void setTabSelectListener(TabSelectListener tabSelectListener) {
        mTabSelectListener = tabSelectListener;
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
    }

    /**
     * Orders the two tabs as (selected, unselected) for update, based on the flag passed in.
     */
    private void updateSelect(boolean isPortrait) {
        TextView textView1;
        TextView textView2;
        if (isPortrait) {
            textView1 = mPortraitTabView;
            textView2 = mEmblemTabView;
        } else {
            textView1 = mEmblemTabView;
            textView2 = mPortraitTabView;
        }
        update(textView1, textView2);
    }

    /**
     * Gives the first view the selected look (demibold typeface, selected state, focus and the
     * select color) and resets the second to the default look.
     */
    private void update(TextView textView1, TextView textView2) {
        textView1.setTypeface(Typeface.create("mipro-demibold", Typeface.NORMAL));
        textView2.setTypeface(Typeface.DEFAULT);
        textView1.requestFocus();
        textView1.setSelected(true);
        textView2.setSelected(false);
        textView1.setTextColor(mSelectTextColor);
        textView2.setTextColor(mUnSelectTextColor);
    }

    @Override
    public void onClick(View v) {
        if (mIsAniming) { // 正在动画期间，无视点击动作
            return;
        }
        // On the first click the slider still rests under the portrait tab, because mIsPortrait
        // starts true, so its current X becomes the portrait base.
        if (mPortraitX < 0) {
            mPortraitX = mTabBackgroundView.getX();
        }
        if (mEmblemX < 0) {
            // The emblem base is one tab width away from the portrait base: portrait X 30 with a
            // width of 120 gives 150 in LTR and -90 in RTL.
            mEmblemX = mTabBackgroundView.getX() + (isRTL ? -1 : 1) * mTabWidth;
        }
        mIsPortrait = !mIsPortrait;
        TextView select;
        TextView unSelect;
        float toX;
        if (!mIsPortrait) {
            select = mEmblemTabView;
            unSelect = mPortraitTabView;
            if (isRTL) {
                // Each target is shifted from its base by the edge distance. In LTR with a base of
                // 150 and edgeDistance 10, the emblem target is 140. In RTL the shift is twice the
                // edge distance.
                toX = mEmblemX + 2 * edgeDistance;
            } else {
                toX = mEmblemX - edgeDistance;
            }
        } else {
            select = mPortraitTabView; // 选中者逐渐变色
            unSelect = mEmblemTabView; // 未被选择者以动画的形式改变颜色
            if (isRTL) {
                toX = mPortraitX - 2 * edgeDistance;
            } else {
                toX = mPortraitX + edgeDistance;
            }
        }
        // The slide starts from the slider's current X, not from a base, and runs for 200 ms.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mTabBackgroundView, View.X, mTabBackgroundView.getX(), toX);
        objectAnimator.setDuration(200);
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (valueAnimator == null) {
                    return;
                }
                float fraction = valueAnimator.getAnimatedFraction();
                // Both colors are interpolated in opposite directions, so at a fraction of 0.5 the
                // two tabs share the midpoint color.
                select.setTextColor((int) mArgbEvaluator.evaluate(fraction, mUnSelectTextColor, mSelectTextColor));
                unSelect.setTextColor((int) mArgbEvaluator.evaluate(fraction, mSelectTextColor, mUnSelectTextColor));
            }
        });
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                mIsAniming = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mIsAniming = false;
                // Applies the final typeface, selection state and focus once the color fade is
                // complete.
                update(select, unSelect);
            }
        });
        objectAnimator.start();
        // The listener gets the new state as soon as the animation starts, not when it finishes.
        if (mTabSelectListener != null) {
            mTabSelectListener.onSelect(mIsPortrait);
        }
    }

}
