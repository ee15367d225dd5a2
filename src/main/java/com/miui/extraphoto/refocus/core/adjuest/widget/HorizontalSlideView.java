package com.miui.extraphoto.refocus.core.adjuest.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.miui.extraphoto.R;

/**
 * A slide view such as wheel view, in which users can scroll and select the element.
 * It can use an flexible adapter to draw the elements.
 * This class enables custom scrolling logic.
 */
public class HorizontalSlideView extends View {
    /**
     * Slide position in pixels, kept within mMinX..mMaxX. In left-to-right layout 0 centers item
     * 0; in right-to-left layout mMaxX centers item 0.
     */
    private static final String TAG = "HSlideView";

    // Scrolling support
    protected Scroller mScroller;
    private boolean mIsScrollingPerformed;
    /**
     * Distance from the first visual item's center to the last one's; recomputed on every draw.
     */
    protected int mPositionX = 0;
    private int mMinX = 0;
    private int mMaxX = 0;
    /**
     * When set, the next draw with an idle scroller scrolls the nearest item to the center.
     */
    private boolean mNeedJustify;

    /**
     * Horizontal center of the view; the selected item's center lines up here.
     */
    protected float mOriginX;

    protected int mSelectedItemIndex;

    // Edge masks
    private Drawable mStartMaskDrawable;
    private Drawable mEndMaskDrawable;

    // Draw adapter
    private HorizontalDrawAdapter mDrawAdapter;

    /**
     * Stays true from down until up or cancel; while set, onDraw keeps isScrolling() true.
     */
    private boolean mTouchDown;

    private boolean mJustifyEnabled = true;

    // Listeners
    private GestureDetector mGestureDetector;
    private OnItemSelectListener mOnItemSelectListener;
    private OnPositionSelectListener mOnPositionSelectListener;

    public HorizontalSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public HorizontalSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalSlideView(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context context) {
        mGestureDetector = new GestureDetector(context, mGestureListener);
        // With long press enabled, the detector stops reporting scrolls after a hold, so a slow
        // drag would freeze.
        mGestureDetector.setIsLongpressEnabled(false);

        mScroller = new Scroller(context);

        mStartMaskDrawable = context.getDrawable(R.drawable.refocus_adjust_f_mask_start);
        mEndMaskDrawable = context.getDrawable(R.drawable.refocus_adjust_f_mask_end);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Set the callback that will be called if {@link #setSelection(int)}
     * is called or slide items position is changed.
     *
     * @param callback the callback
     */
    public void setOnItemSelectListener(OnItemSelectListener callback) {
        mOnItemSelectListener = callback;
    }

    /**
     * Set the callback that will be called if {@link #setSelection(float)}
     * is called or slide items position is changed.
     *
     * @param callback the callback
     */
    public void setOnPositionSelectListener(OnPositionSelectListener callback) {
        mOnPositionSelectListener = callback;
    }

    /**
     * If enabled is true, after touch up, the centered item will be auto selected.
     *
     * @param enabled true to enable the feature
     */
    public void setJustifyEnabled(boolean enabled) {
        mJustifyEnabled = enabled;
    }

    /**
     * Measure the length between two item to the draw adapter.
     *
     * @param from the first item to measure
     * @param to   the last item to measure
     * @return measured length
     */
    private float calculateLength(int from, int to) {
        // Walks items in visual order, reversed for right-to-left, adding width/2 + gap + width/2
        // between centers. Widths 40, gap 10, origin 100: centers 100 and 150, length 50.
        float x1 = 0;
        float x2 = 0;
        float currentPos1 = 0;
        float currentPosCenter = mOriginX;
        if (mDrawAdapter != null) {
            int startIndex, endIndex;
            boolean isRTL = Util.isLayoutRTL(getContext());
            startIndex = isRTL ? mDrawAdapter.getCount() - 1 : 0;
            endIndex = isRTL ? 0 : mDrawAdapter.getCount() - 1;
            int delta = isRTL ? -1 : 1;
            for (int i = 0; i < mDrawAdapter.getCount(); i++) {
                int index = startIndex + i * delta;
                boolean isFirst = index == startIndex;
                boolean isLast = index == endIndex;
                final float itemWidth = getItemWidth(index);
                final float itemHalfWidth = itemWidth / 2;
                currentPos1 = isFirst ? mOriginX - itemHalfWidth : currentPos1;
                currentPosCenter = isFirst ? mOriginX : currentPos1 + itemHalfWidth;
                currentPos1 += isLast ? 0 : itemWidth + getItemGap(index);
                if (index == from) {
                    x1 = currentPosCenter;
                }
                if (index == to) {
                    x2 = currentPosCenter;
                }
            }
        }
        // Both centers share the same origin, so the result does not depend on mOriginX and is
        // valid before the first layout.
        return Math.abs(x2 - x1);
    }

    /**
     * Set the draw adapter for this view.
     *
     * @param adapter draw adapter
     * @see HorizontalDrawAdapter
     */
    public void setDrawAdapter(HorizontalDrawAdapter adapter) {
        mDrawAdapter = adapter;
        mNeedJustify = false;
        mSelectedItemIndex = 0;
        mScroller.forceFinished(true);
        if (mDrawAdapter != null) {
            // The range equals the center-to-center length of the whole strip; onDraw recomputes
            // it later anyway.
            mMaxX = mMinX + (int) calculateLength(0, mDrawAdapter.getCount() - 1);
        }
        // Item 0 sits at the visual start, which is the right end in right-to-left layout.
        mPositionX = Util.isLayoutRTL(getContext()) ? mMaxX : mMinX;
        invalidate();
    }

    /**
     * Stop scroll and auto justify centered item.
     */
    public void stopScroll() {
        mNeedJustify = true;
        mScroller.forceFinished(true);
        invalidate();
    }

    /**
     * Set the selections state to the i-th item.
     *
     * @param index the index of the element you want to set selected
     */
    public void setSelection(int index) {
        // Reselecting the current index notifies no listener.
        if (mSelectedItemIndex == index) {
            return;
        }
        mNeedJustify = false;
        mScroller.forceFinished(true);
        if (mDrawAdapter != null) {
            if (index >= mDrawAdapter.getCount()) {
                index = mDrawAdapter.getCount() - 1;
            }
            if (Util.isLayoutRTL(getContext())) {
                mPositionX = mMaxX - (int) calculateLength(0, index);
            } else {
                mPositionX = mMinX + (int) calculateLength(0, index);
            }
        }
        select(index);
        invalidate();
    }

    /**
     * Set the selected state controlled by ratio of all of the items.
     *
     * @param position position ratio
     */
    public void setSelection(float position) {
        if (Util.isLayoutRTL(getContext()) && mDrawAdapter != null) {
            position = 1 - position;
        }
        mNeedJustify = false;
        mScroller.forceFinished(true);
        // Ratio 0..1 maps linearly onto the range, e.g. 0.5 of 150 is 75. No listener is called
        // here; the next draw selects the centered item and reports it.
        mPositionX = (int) ((mMaxX - mMinX) * position);
        invalidate();
    }

    /**
     * Get the centered item index.
     *
     * @return index of current selected item
     */
    public int getSelectedItemIndex() {
        return mSelectedItemIndex;
    }

    /**
     * When user scrolls the view or select the element or the sliding position changes,
     * this will be called to deliver callbacks to listeners.
     * It should be called whenever select state is changed about the item is in draw adapter.
     *
     * @param index index of the selected item
     */
    private void select(int index) {
        // The item listener fires on a new index, and also on the same index once scrolling has
        // settled.
        if (mSelectedItemIndex != index || !isScrolling()) {
            mSelectedItemIndex = index;
            if (mOnItemSelectListener != null) {
                mOnItemSelectListener.onItemSelect(HorizontalSlideView.this, index);
            }
        }
        if (mOnPositionSelectListener != null) {
            final int distance = mMaxX - mMinX;
            // An empty or single-item range would divide by zero, so no position is reported.
            if (distance == 0) {
                return;
            }
            float position = (float) mPositionX / distance;
            if (Util.isLayoutRTL(getContext())) {
                // Mirrored so that ratio 0 always means item 0, whatever the layout direction.
                position = 1 - position;
            }
            mOnPositionSelectListener.onPositionSelect(HorizontalSlideView.this, position);
        }
    }

    /**
     * Recenter the origin and place the edge masks when the view size changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        mOriginX = w / 2.0f;

        // Masks span the full height at each edge, using the drawables' intrinsic widths.
        Rect startMaskDrawableRect = new Rect(0, 0, mStartMaskDrawable.getIntrinsicWidth(), h);
        Rect endMaskDrawableRect = new Rect(w - mEndMaskDrawable.getIntrinsicWidth(), 0, w, h);

        mStartMaskDrawable.setBounds(startMaskDrawableRect);
        mEndMaskDrawable.setBounds(endMaskDrawableRect);
    }

    /**
     * Receives user input, and send events to GestureDetector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, including a down that is then refused.
        boolean retValue = mGestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchDown = true;
                if (!canPositionScroll()) {
                    Log.d(TAG, "cannot scroll, do not process the down event.");
                    // Returning false from down means the rest of the gesture is not delivered to
                    // this view.
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchDown = false;
                // On release the next draw snaps the nearest item to the center.
                mNeedJustify = true;
                invalidate();
                if (mOnPositionSelectListener != null) {
                    mOnPositionSelectListener.onActionUp();
                }
                break;
        }
        return retValue;
    }

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            mScroller.forceFinished(true);
            mNeedJustify = false;
            if (mOnPositionSelectListener != null) {
                mOnPositionSelectListener.onActionDown();
            }
            // Returning true claims the gesture so later moves reach onScroll and onFling.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Tap offset from the center, e.g. origin 200 and tap at 260 scrolls 60, bringing the
            // tapped spot to the center.
            int deltaX = (int) (e.getX() - mOriginX);
            scroll(deltaX);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            mIsScrollingPerformed = true;
            // distanceX is old minus new finger x, so a leftward drag is positive and raises the
            // position; drags past either end are ignored.
            if (mPositionX == mMinX && distanceX < 0) {
                return false;
            }
            if (mPositionX == mMaxX && distanceX > 0) {
                return false;
            }
            setPositionX((int) (mPositionX + distanceX));
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Negated because a rightward fling has positive velocity but must lower the position.
            flingX(-(int) velocityX);
            return true;
        }
    };

    /**
     * Set the slide position to x, clamped to the scroll range.
     *
     * @param x new slide position
     */
    private void setPositionX(int x) {
        mPositionX = x;

        if (x < mMinX) {
            mPositionX = mMinX;
        } else if (x > mMaxX) {
            mPositionX = mMaxX;
        }
        invalidate();
    }

    /**
     * Fling scroll the items to let it move fast.
     *
     * @param velocityX initial velocity
     */
    private void flingX(int velocityX) {
        mIsScrollingPerformed = true;
        mScroller.fling(mPositionX, 0, velocityX, 0, mMinX, mMaxX, 0, 0);
        invalidate();
    }

    /**
     * Scroll the items by the distance, clamped to the scroll range.
     *
     * @param distance distance to scroll
     */
    private void scroll(int distance) {
        if (distance != 0) {
            // Clamped so the animation ends inside the range; a zero distance starts nothing.
            if (mPositionX + distance < mMinX) {
                distance = mMinX - mPositionX;
            } else if (mPositionX + distance > mMaxX) {
                distance = mMaxX - mPositionX;
            }

            mIsScrollingPerformed = true;
            mScroller.startScroll(mPositionX, 0, distance, 0);
            invalidate();
        }
    }

    /**
     * When draw the starting views(gap) between some two items, this will ask
     * draw adapter for width of item gap.
     *
     * @param index the item index to draw the gap after
     * @return item gap width
     */
    private float getItemGap(int index) {
        // Requires a non-null adapter; only called from paths that check it.
        return mDrawAdapter.measureGap(index);
    }

    /**
     * When draw some item, this will ask draw adapter for its width.
     *
     * @param index the drawing item index
     * @return width of the item
     */
    private float getItemWidth(int index) {
        return mDrawAdapter.measureWidth(index);
    }

    /**
     * Selects the item nearest to the center, draws the visible items and the edge masks.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // The scroller is advanced here rather than in computeScroll, so each frame invalidates
        // again until the animation ends.
        if (mScroller.computeScrollOffset()) {
            mPositionX = mScroller.getCurrX();
            invalidate();
        }
        if (mScroller.isFinished() && !mTouchDown) {
            mIsScrollingPerformed = false;
        }
        // Screen x of the first visual item's center, e.g. origin 200 and position 50 put it at
        // 150.
        float deltaX = mOriginX - mPositionX;
        float currentPos1 = 0;
        float currentPosCenter = deltaX;
        // Items are translated to the vertical middle of the view.
        float x2 = getHeight() / 2.0f;
        float nearestDelta = 0;
        boolean findNearest = true;
        float lastGap = 0;
        if (mDrawAdapter != null) {
            int startIndex, endIndex;
            boolean isRTL = Util.isLayoutRTL(getContext());
            startIndex = isRTL ? mDrawAdapter.getCount() - 1 : 0;
            endIndex = isRTL ? 0 : mDrawAdapter.getCount() - 1;
            int delta = isRTL ? -1 : 1;
            for (int i = 0; i < mDrawAdapter.getCount(); i++) {
                int index = startIndex + i * delta;
                boolean isFirst = index == startIndex;
                boolean isLast = index == endIndex;
                final float itemWidth = getItemWidth(index);
                final float itemHalfWidth = itemWidth / 2;
                float currentGap = isFirst ? 0 : lastGap;
                lastGap = isLast ? 0 : getItemGap(index) / 2;
                currentPos1 = isFirst ? deltaX - itemHalfWidth : currentPos1;
                currentPosCenter = isFirst ? deltaX : currentPos1 + itemHalfWidth;
                if (findNearest) {
                    float diff = currentPosCenter - mOriginX;
                    // An item left of the center claims it within half its width plus half the
                    // following gap; one right of it claims it within half its width plus half the
                    // preceding gap. Only the first match is selected.
                    if (diff <= 0 && -diff <= itemHalfWidth + lastGap
                            || diff > 0 && diff <= itemHalfWidth + currentGap) {
                        select(index);
                        findNearest = false;
                        // Scrolling by this difference brings the matched item's center to the
                        // origin, e.g. center 190 gives -10.
                        nearestDelta = diff;
                    }
                }
                currentPos1 += isLast ? 0 : itemWidth + getItemGap(index);
            }
            // Last center minus first center; with no items this is 0.
            mMaxX = (int) (currentPosCenter - deltaX);
            for (int i = 0; i < mDrawAdapter.getCount(); i++) {
                int index = startIndex + i * delta;
                boolean isFirst = index == startIndex;
                boolean isLast = index == endIndex;
                final float itemWidth = getItemWidth(index);
                final float itemHalfWidth = itemWidth / 2;
                currentPos1 = isFirst ? deltaX - itemHalfWidth : currentPos1;
                currentPosCenter = isFirst ? deltaX : currentPos1 + itemHalfWidth;

                // Only items overlapping the view's width are drawn.
                if (!(currentPos1 + itemWidth < 0 || currentPos1 > getWidth())) {
                    canvas.save();
                    // LEFT anchors at the item's left edge, CENTER at its middle, anything else at
                    // its right edge.
                    if (mDrawAdapter.getAlign(index) == Paint.Align.LEFT) {
                        canvas.translate(currentPos1, x2);
                    } else if (mDrawAdapter.getAlign(index) == Paint.Align.CENTER) {
                        canvas.translate(currentPosCenter, x2);
                    } else {
                        canvas.translate(currentPos1 + itemWidth, x2);
                    }
                    mDrawAdapter.draw(index, canvas, mSelectedItemIndex == index);
                    canvas.restore();
                }
                currentPos1 += isLast ? 0 : itemWidth + getItemGap(index);
            }

            // Drawn after the items so the masks cover the edges.
            mStartMaskDrawable.draw(canvas);
            mEndMaskDrawable.draw(canvas);
        }
        // Waits for any fling to end, and clears the flag first so the snap runs once. If no item
        // matched, the distance is 0 and nothing moves.
        if (mJustifyEnabled && mNeedJustify && mScroller.isFinished()) {
            mNeedJustify = false;
            scroll((int) nearestDelta);
        }
    }

    /**
     * Return true if the view is scrolling.
     *
     * @return sliding state
     */
    public boolean isScrolling() {
        // True from the first scroll, fling or tap scroll until the scroller is idle and no finger
        // is down.
        return mIsScrollingPerformed;
    }

    /**
     * Hook for subclasses; returning false makes touches refused at their down event.
     */
    public boolean canPositionScroll() {
        return true;
    }

    /**
     * Callback when select state is changed.
     */
    public interface OnItemSelectListener {
        /**
         * Action when some item is selected.
         *
         * @param horizontalSlideView the view which load the listener
         * @param index               index of selected item
         */
        void onItemSelect(HorizontalSlideView horizontalSlideView, int index);
    }

    /**
     * Callback when select state is changed.
     */
    public interface OnPositionSelectListener {
        /**
         * Action when some item is selected by position ratio.
         *
         * @param horizontalSlideView the view which load the listener
         * @param ratio               ratio of selected item
         */
        void onPositionSelect(HorizontalSlideView horizontalSlideView, float ratio);

        /**
         * Action when touch down the items.
         */
        void onActionDown();

        /**
         * Action when touch action up.
         */
        void onActionUp();
    }

    /**
     * An abstract provider to give info when sliding items.
     */
    public static abstract class HorizontalDrawAdapter {

        /**
         * Number of items to draw.
         *
         * @return the item counts you want to draw
         */
        public abstract int getCount();

        /**
         * When draw some item, how it measure its width.
         *
         * @param index the item index you want you measure
         * @return item width
         */
        public abstract float measureWidth(int index);

        /**
         * When draw the gap after some item, how is it going to measure the gap.
         *
         * @param index the item index you want you measure
         * @return item gap
         */
        public abstract float measureGap(int index);

        /**
         * How to draw the item.
         *
         * @param index      index of the item you want to draw
         * @param canvas     the canvas param you should pass to some draw method such as {@link Canvas#drawText(String, float, float, Paint)}
         * @param isSelected select state
         */
        public abstract void draw(int index, Canvas canvas, boolean isSelected);

        /**
         * Get the item's alignment in its area.
         *
         * @param index index of the item you want to get align
         * @return direction of this item drawn
         */
        public abstract Paint.Align getAlign(int index);

    }
}
