/*
 * Draws a horizontal pill-shaped selector with one focusable TextView per item and a rounded
 * indicator behind the chosen one. setComponentData builds the children, tags each with its item
 * value and marks the child whose value matches the given one. onDraw paints the background and
 * the indicator from mSelectMarginLeft and mSelectChildWidth. Focusing another child runs
 * onFocusChange, which disables the view and calls the animated setIndex; a Folme progress value
 * then slides the indicator and cross-fades the text colors until onComplete stores the new index
 * and re-enables the view. The listener can veto a switch through enableSwitch and receives the
 * new value through toSlideSwitch.
 */
package com.miui.extraphoto.docphoto.ui;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.extraphoto.docphoto.R;

import java.util.Collection;
import java.util.List;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.utils.EaseManager;

public class SlideSwitchButton extends LinearLayout implements View.OnFocusChangeListener {

    /**
     * Text color of the selected child, read from the selectIconColor attribute with opaque black
     * as the default; every other child uses NORMAL_COLOR, which is white.
     */
    private int SELECT_COLOR;
    private ArgbEvaluator mArgbEvaluator;
    private AnimState slideFrom;
    private AnimState slideTo;
    private AnimConfig slideConfig;
    private Paint mBackgroundPaint;
    private Paint mIndicatorPaint;

    private int mChildMargin;
    private int mChildPadding;
    private int mSelectIndex;
    private final int NORMAL_COLOR;
    private int mIndicatorColor;
    /**
     * False from onBegin until onComplete or onCancel; while false, the animated setIndex returns
     * without starting anything or notifying the listener.
     */
    private boolean isAnimateDone;
    /**
     * Indicator left edge and width in pixels; -1 means not measured yet, and onDraw then reads
     * them from the selected child.
     */
    private float mSelectMarginLeft;
    private float mSelectChildWidth;
    private SlideSwitchListener mSlideSwitchListener;
    private int mBackgroundColor;
    private List mItemDataList;
    private float mTextSize;
    private boolean mTextBold;

    public interface SlideSwitchListener {
        boolean enableSwitch();
        void toSlideSwitch(String value);
    }

    public static class ItemData {
        private String mValue;
        private int mDisplayNameRes;
        /**
         * The constructor leaves this at 0, so setAccessible falls back to the display name
         * resource.
         */
        private int mContentDescriptionRes;

        public ItemData(String value, int displayNameRes) {
            mValue = value;
            mDisplayNameRes = displayNameRes;
        }

        /**
         * Two items are equal when both the value and the display name resource match; the content
         * description resource is not compared.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            ItemData itemData = (ItemData)obj;
            return itemData.mValue.equals(mValue) && itemData.mDisplayNameRes == mDisplayNameRes;
        }
    }

    public SlideSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        SELECT_COLOR = 0xff000000;
        mIndicatorColor = 0xffffce16;
        mBackgroundColor = 0x26ffffff;
        NORMAL_COLOR = 0xffffffff;
        isAnimateDone = true;
        mSelectIndex = 0;
        mSelectMarginLeft = -1;
        mSelectChildWidth = -1;
        // Each dimension falls back to a dimen resource when the attribute is absent; the
        // TypedArray is recycled only after every read.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SlideSwitchButton, defStyle, 0);
        mChildMargin = ta.getDimensionPixelSize(R.styleable.SlideSwitchButton_childMargin,
                getResources().getDimensionPixelSize(R.dimen.doc_photo_slideswitch_item_margin));
        mChildPadding = ta.getDimensionPixelSize(R.styleable.SlideSwitchButton_childPadding,
                getResources().getDimensionPixelSize(R.dimen.doc_photo_slideswitch_item_padding));
        SELECT_COLOR = ta.getColor(R.styleable.SlideSwitchButton_selectIconColor, 0xff000000);
        mTextSize = ta.getDimensionPixelSize(R.styleable.SlideSwitchButton_textSize,
                getResources().getDimensionPixelSize(R.dimen.doc_photo_slideswitch_item_text_size));
        mTextBold = ta.getBoolean(R.styleable.SlideSwitchButton_textBold, false);
        ta.recycle();
        // LinearLayout skips onDraw by default, so without this neither the background nor the
        // indicator would be painted.
        setWillNotDraw(false);
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
        mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mIndicatorPaint.setColor(mIndicatorColor);
        mIndicatorPaint.setStyle(Paint.Style.FILL);

        mArgbEvaluator = new ArgbEvaluator();
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Child positions are known only after layout, so the indicator bounds are measured lazily
        // here; this needs a child at mSelectIndex.
        if (mSelectMarginLeft == -1) {
            mSelectMarginLeft = getChildAt(mSelectIndex).getLeft();
        }

        if (mSelectChildWidth == -1) {
            mSelectChildWidth = getChildAt(mSelectIndex).getWidth();
        }

        // A corner radius of half the height rounds the ends fully, for example a height of 40
        // gives a radius of 20.
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getHeight() / 2, getHeight() / 2, mBackgroundPaint);

        for (int i = 0; i < getChildCount(); i++) {
            if (i == mSelectIndex) {
                // The indicator takes the child's top and bottom, so the child margins inset it
                // from the background; children are drawn afterwards in dispatchDraw, which keeps
                // the text above it.
                canvas.drawRoundRect(mSelectMarginLeft, getChildAt(i).getTop(),
                        mSelectMarginLeft + mSelectChildWidth, getChildAt(i).getBottom(),
                        getChildAt(i).getHeight() / 2, getChildAt(i).getHeight() / 2, mIndicatorPaint);
            }
        }

        super.onDraw(canvas);
    }

    /**
     * Target bounds are captured now, start bounds come from the current fields. The listener is
     * told right after the animation starts, not when it ends; a call for the current index, or
     * one made while an animation runs, changes nothing and notifies nobody.
     */
    private void setIndex(final int selectIndex, boolean needAnimation) {
        if (mSelectIndex == selectIndex) {
            return;
        }

        final int marginLeft = getChildAt(selectIndex).getLeft();
        final int selectWidth = getChildAt(selectIndex).getWidth();
        if (!needAnimation) {
            setEnabled(true);
            setIndex(selectIndex);
        } else {
            if (!isAnimateDone) {
                return;
            }

            // One progress value runs from 0 to 1, and all geometry and colors are derived from
            // it; the easing style and its parameters come from EaseManager.
            slideFrom = new AnimState("slide_from").add("slide_interpolation", 0f);
            slideTo = new AnimState("slide_to").add("slide_interpolation", 1f);
            slideConfig = new AnimConfig().
                    setSpecial("slide_interpolation", EaseManager.getStyle(6,
                            new float[]{300}));
            final float startMarginLeft = mSelectMarginLeft;
            final float startWidth = mSelectChildWidth;
            // Interpolates the indicator bounds and text colors between the old and the new item
            slideConfig.addListeners(new TransitionListener() {
                @Override
                public void onBegin(Object toTag) {
                    isAnimateDone = false;
                }

                @Override
                public void onUpdate(Object toTag, Collection<UpdateInfo> update) {
                    float progress = UpdateInfo.findByName(update, "slide_interpolation").getFloatValue();
                    // Linear blend of start and target: start left 10 and width 60, target left 90
                    // and width 80, progress 0.5 gives left 50 and width 70.
                    mSelectMarginLeft = startMarginLeft + (marginLeft - startMarginLeft) * progress;
                    mSelectChildWidth = startWidth + (selectWidth - startWidth) * progress;

                    mIndicatorPaint.setColor((int) mArgbEvaluator.evaluate(progress, mIndicatorColor,
                            mIndicatorColor));
                    // The new child fades toward SELECT_COLOR while the old one fades back;
                    // mSelectIndex still points at the old child until onComplete.
                    setChildColor(selectIndex, (int)mArgbEvaluator.evaluate(progress, NORMAL_COLOR, SELECT_COLOR));
                    if (mSelectIndex != -1) {
                        setChildColor(mSelectIndex, (int)mArgbEvaluator.evaluate(progress, SELECT_COLOR, NORMAL_COLOR));
                    }
                    invalidate();
                }

                @Override
                public void onComplete(Object toTag) {
                    // Re-enables the view that onFocusChange disabled, so later focus changes can
                    // switch again.
                    setEnabled(true);
                    mSelectIndex = selectIndex;
                    // mSelectIndex is already updated, so the focus change this causes returns
                    // early in onFocusChange instead of starting another switch.
                    if (!getChildAt(mSelectIndex).isFocused()) {
                        getChildAt(mSelectIndex).requestFocus();
                    }

                    isAnimateDone = true;
                }

                @Override
                public void onCancel(Object toTag) {
                    // A cancelled slide snaps straight to the target through the immediate
                    // setIndex.
                    setEnabled(true);
                    setIndex(selectIndex);
                    isAnimateDone = true;
                }
            });
            // Runs the transition from slideFrom to slideTo; onUpdate reads the progress back by
            // its name.
            Folme.useValue(mArgbEvaluator, mSelectChildWidth, mSelectMarginLeft).
                fromTo(slideFrom, slideTo, slideConfig);
        }

        if (mSlideSwitchListener != null) {
            // The tag holds the item's value, set in addTextChild.
            mSlideSwitchListener.toSlideSwitch((String)getChildAt(selectIndex).getTag());
        }
    }

    /**
     * Casts the child to TextView, which holds for every child addTextChild adds.
     */
    private void setChildColor(int selectIndex, int color) {
        ((TextView)getChildAt(selectIndex)).setTextColor(color);
    }

    /**
     * Switches at once: recolors both children, moves the indicator to the new child's bounds and
     * redraws.
     */
    private void setIndex(int selectIndex) {
        setChildColor(selectIndex, SELECT_COLOR);
        if (mSelectIndex != -1) {
            setChildColor(mSelectIndex, NORMAL_COLOR);
        }
        int marginLeft = getChildAt(selectIndex).getLeft();
        int selectWidth = getChildAt(selectIndex).getWidth();

        mIndicatorPaint.setColor(mIndicatorColor);
        mSelectIndex = selectIndex;
        // mSelectIndex is assigned before focus is requested, so the resulting onFocusChange sees
        // the selected child and returns.
        if (!getChildAt(mSelectIndex).isFocused()) {
            getChildAt(mSelectIndex).requestFocus();
        }
        mSelectMarginLeft = marginLeft;
        mSelectChildWidth = selectWidth;
        invalidate();
    }

    /**
     * Uses the content description resource when it is positive, otherwise the display name;
     * selecting the view lets its marquee scroll.
     */
    private void setAccessible(View view, ItemData itemData) {
        view.setContentDescription(
            getResources().getString(itemData.mContentDescriptionRes > 0 ?
            itemData.mContentDescriptionRes : itemData.mDisplayNameRes));
        view.setSelected(true);
    }

    private void addTextChild(String selectValue, int index, ItemData itemData) {
        TextView textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine();
        textView.setHorizontallyScrolling(true);
        textView.setClickable(true);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        textView.setText(itemData.mDisplayNameRes);
        textView.setTag(itemData.mValue);
        textView.setPadding(mChildPadding, 0, mChildPadding, 0);
        // Labels wider than the max width scroll as an endless marquee instead of growing the
        // control.
        textView.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.doc_photo_slideswitch_item_max_width));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMarqueeRepeatLimit(-1);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.getPaint().setFakeBoldText(mTextBold);
        // selectValue must not be null; the matching child sets mSelectIndex, and with no match
        // the previous index is kept.
        if (selectValue.equals(itemData.mValue)) {
            textView.setTextColor(SELECT_COLOR);
            mSelectIndex = index;
            textView.setEnabled(true);
        } else {
            textView.setTextColor(NORMAL_COLOR);
            textView.setEnabled(true);
        }

        setAccessible(textView, itemData);

        textView.setOnFocusChangeListener(this);
        addView(textView);

        // addView has already attached default LinearLayout params; they are replaced with wrap
        // width, full height and equal margins on all sides.
        LayoutParams param = (LayoutParams)textView.getLayoutParams();
        param.width = LayoutParams.WRAP_CONTENT;
        param.height = LayoutParams.MATCH_PARENT;
        param.setMargins(mChildMargin, mChildMargin, mChildMargin, mChildMargin);

        textView.setLayoutParams(param);
    }

    public void setComponentData(List itemDataList, String selectValue) {
        // Resetting the bounds to -1 makes onDraw measure the new selected child after layout.
        mSelectMarginLeft = mSelectChildWidth = -1;
        mItemDataList = itemDataList;
        removeAllViews();
        mSelectMarginLeft = -1;
        for (int i = 0; i < mItemDataList.size(); i++) {
            addTextChild(selectValue, i, (ItemData) mItemDataList.get(i));
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus loss is ignored, and so is focus gained while the view is disabled during a slide.
        if (!hasFocus || !isEnabled()) {
            return;
        }

        if (mSlideSwitchListener != null && !mSlideSwitchListener.enableSwitch()) {
            return;
        }

        // Find the child whose tag matches the focused view
        int i = 0;
        // Finds the first child whose tag equals the focused view's tag; focus on the already
        // selected child stops here.
        for (; getChildCount() > 0; i++) {
            if (v.getTag().equals(getChildAt(i).getTag())) {
                if (i == mSelectIndex) {
                    return;
                }
                break;
            }
        }

        // Disabled until the animation's onComplete or onCancel, which blocks further switches in
        // the meantime.
        setEnabled(false);
        setIndex(i, true);
    }

    public void setSlideSwitchListener(SlideSwitchListener listener) {
        mSlideSwitchListener = listener;
    }

    @Override
    public void setBackgroundColor(int color) {
        // The color goes to the pill paint, not to the view's own background, so the rounded shape
        // stays.
        mBackgroundColor = color;
        mBackgroundPaint.setColor(color);
        invalidate();
    }
}
