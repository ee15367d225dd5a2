/*
 * Draws a pill-shaped on/off switch with a round knob and an optional label, and changes state by
 * tap or drag. Touch events set mSwitchX, the knob offset, and onDraw passes it to a controller
 * chosen once for left-to-right or right-to-left layout. On release, Folme value animations built
 * in initAnim move the knob and fade the background alpha; their listeners write the values back
 * and redraw. While either animation runs, new touches are refused, and setState cancels both
 * before jumping straight to a state. The change listener is told only of real state changes, not
 * drags that snap back.
 */
package com.miui.extraphoto.docphoto.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.document.DocMiscUtil;

import java.util.Collection;
import java.util.Locale;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.utils.EaseManager;

public class SimpleSwitchView extends View implements View.OnTouchListener {
    private Paint mBackgroundPaint, mSliderPaint;

    /**
     * Endpoints of the two animations, rebuilt by initAnim on each release; turnOn plays from-to
     * and turnOff plays to-from.
     */
    private AnimState backgroundFrom, backgroundTo, switchFrom, switchTo;
    private AnimConfig backgroundConfig, switchConfig;

    private RectF mBackgroundRect;

    /**
     * mState is 0 for off and 1 for on; mInterval is the gap between knob and track edge; the two
     * identity values key the Folme animations.
     */
    private int mWidth, mHeight, mVisibleHeight, mInterval, mBackgroundIdentity, mSwitchIdentity, mState;
    /**
     * Each is half of a touch hot-zone attribute; the track is inset by these amounts so the view
     * can be larger than what it draws.
     */
    private int mHotZoneTop, mHotZoneBottom, mHotZoneRight, mHotZoneLeft;
    /**
     * mIsRevert marks a drag released short of halfway, so the knob returns without a background
     * change or callback; the two Done flags are false only while their animation runs.
     */
    private boolean mIsMoved, mIsRevert, mIsDrawText, mIsTranslateDone, mIsColorDone;

    /**
     * Knob offset from its off position, kept within 0 to mWidth - mVisibleHeight; in
     * right-to-left layout it is measured from the right end.
     */
    private float mSwitchX;

    float mHalfVisibleHeight;
    float mHalfHeight;

    private TextPaint mTextPaint;

    private int mDistance;

    private String mTextOn, mTextOff;

    private Typeface mTypeface;

    private OnSwitchStateChangeListener mListener;

    /**
     * X of the ACTION_DOWN, the reference for drag distance.
     */
    private float touchX;

    private DirectionController mController;

    public SimpleSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        mInterval = 9;
        mBackgroundRect = new RectF();

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(getResources().getColor(R.color.simple_switch_view_bg_color));
        mBackgroundPaint.setAlpha(38);
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setDither(true);

        mSliderPaint = new Paint();
        mSliderPaint.setColor(getResources().getColor(R.color.simple_switch_view_bg_color));
        mSliderPaint.setAntiAlias(true);
        mSliderPaint.setDither(true);

        String language = Locale.getDefault().getLanguage();
        // Labels are drawn only when the default language starts with zh or en; otherwise the
        // track shows only the knob.
        mIsDrawText = language.startsWith("zh") || language.startsWith("en");

        mTextOn = getResources().getString(R.string.open);
        mTextOff = getResources().getString(R.string.close);

        mTypeface = Typeface.create("mipro-medium", Typeface.NORMAL);

        mTextPaint = new TextPaint();
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.common_switch_text_size));
        mTextPaint.setTypeface(mTypeface);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetricsInt fontMetricsInt = mTextPaint.getFontMetricsInt();
        // Shift from centre line to baseline, e.g. top -30 and bottom 8 give 11, which centres the
        // glyphs vertically on that line.
        mDistance = -(fontMetricsInt.bottom + fontMetricsInt.top) / 2;

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SimpleSwitchView);
        // Integer halves of each attribute, e.g. 40 px gives 20 on top and 20 on bottom.
        mHotZoneTop = mHotZoneBottom = array.getDimensionPixelSize(R.styleable.SimpleSwitchView_touchHotZoneVertical, 0) / 2;
        mHotZoneRight = mHotZoneLeft = array.getDimensionPixelSize(R.styleable.SimpleSwitchView_touchHotZoneHorizontal, 0) / 2;
        array.recycle();

        setOnTouchListener(this);

        // Separate integer keys for Folme, so the background and knob animations can run and be
        // cleaned independently.
        mBackgroundIdentity = System.identityHashCode(mBackgroundPaint);
        mSwitchIdentity = System.identityHashCode(mSliderPaint);

        mState = 0;
        setContentDescription(mTextOff);

        // Both true means idle, so the first touch is accepted.
        mIsColorDone = true;
        mIsTranslateDone = true;

        if (DocMiscUtil.isRTLDirection()) {
            mController = new RtlController();
        } else {
            mController = new LtrController();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mState == 1) {
            // Only the on state needs repositioning, e.g. w 200, h 80, hot zones 10 and 10 give
            // 200 - 60 = 140; offset 0 is already the off position.
            mSwitchX = w - (h - mHotZoneTop - mHotZoneBottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Sizes are cached here on every draw, and setState, initAnim and the touch code read
        // them, so before the first draw they are 0.
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mVisibleHeight = mHeight - mHotZoneTop - mHotZoneBottom;

        mHalfHeight = (float) (mHeight / 2.0);
        mHalfVisibleHeight = (float) (mVisibleHeight / 2.0);

        // Left stays 0 from the RectF constructor; the corner radius uses half the full height,
        // hot zones included.
        mBackgroundRect.right = mWidth;
        mBackgroundRect.bottom = mHeight - mHotZoneBottom;
        mBackgroundRect.top = mHotZoneTop;

        canvas.drawRoundRect(mBackgroundRect, mHalfHeight, mHalfHeight, mBackgroundPaint);

        if (mIsDrawText) {
            mController.doTextDraw(canvas);
        }

        mController.doSliderDraw(canvas);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches are refused while either animation is still running.
                if (!mIsColorDone || !mIsTranslateDone) {
                    return false;
                }
                touchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                mController.doMoveXCalculate(event.getX());
                // Moves under one pixel are not a drag, so a slightly jittery tap still toggles.
                if (Math.abs(mSwitchX) < 1) {
                    break;
                }
                mIsMoved = true;
                if (mState == 1) {
                    // The delta is relative, so in the on state it is added to the on position,
                    // e.g. range 140 and a drag of -30 give 110, then it is clamped to 0..140.
                    mSwitchX = (mWidth - mVisibleHeight) + mSwitchX;
                }
                mSwitchX = Math.max(mSwitchX, 0);
                mSwitchX = Math.min(mSwitchX, mWidth - mVisibleHeight);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                mIsMoved = false;
                // Cancel snaps the knob back to the current state's position without animation.
                mSwitchX = mState == 1 ? mWidth - mVisibleHeight : 0;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Animations are rebuilt for the current size on each release, which also clears
                // mIsRevert.
                initAnim();
                if (!mIsMoved) {
                    if (mState == 0) {
                        turnOn();
                    } else {
                        turnOff();
                    }
                } else {
                    if (mState == 0) {
                        // A drag is decided at halfway: with a 140 px range, release past 70 turns
                        // on from the current offset; otherwise the knob animates back to 0 and
                        // off is restated as a revert.
                        if (mSwitchX > (mWidth - mVisibleHeight) / 2.0) {
                            switchFrom = new AnimState("switchFrom")
                                    .add("slider_horizontal_offset", mSwitchX);
                            turnOn();
                        } else {
                            switchTo = new AnimState("switchTo")
                                    .add("slider_horizontal_offset", mSwitchX);
                            mIsRevert = true;
                            turnOff();
                        }
                    } else if (mState == 1) {
                        if (mSwitchX < (mWidth - mVisibleHeight) / 2.0) {
                            switchTo = new AnimState("switchTo")
                                    .add("slider_horizontal_offset", mSwitchX);
                            turnOff();
                        } else {
                            switchFrom = new AnimState("switchFrom")
                                    .add("slider_horizontal_offset", mSwitchX);
                            mIsRevert = true;
                            turnOn();
                        }
                    }
                    mIsMoved = false;
                }
                break;
        }
        return true;
    }

    private void turnOff() {
        // A revert leaves the background alone because the colour already matches the state; the
        // knob always animates.
        if (!mIsRevert) {
            Folme.useValue(mBackgroundIdentity)
                    .fromTo(backgroundTo, backgroundFrom, backgroundConfig);
        }
        Folme.useValue(mSwitchIdentity)
                .fromTo(switchTo, switchFrom, switchConfig);
        mState = 0;
        setContentDescription(mTextOff);
        updateSwitchState();
    }

    private void turnOn() {
        if (!mIsRevert) {
            Folme.useValue(mBackgroundIdentity)
                    .fromTo(backgroundFrom, backgroundTo, backgroundConfig);
        }
        Folme.useValue(mSwitchIdentity)
                .fromTo(switchFrom, switchTo, switchConfig);
        mState = 1;
        setContentDescription(mTextOn);
        updateSwitchState();
    }

    /**
     * Jumps to a state with no animation and no listener call; running animations are cancelled
     * and their flags reset so touches are accepted again.
     */
    public void setState(boolean isOpen) {
        if (!mIsColorDone) {
            Folme.clean(mBackgroundIdentity);
            mIsColorDone = true;
        }

        if (!mIsTranslateDone) {
            Folme.clean(mSwitchIdentity);
            mIsTranslateDone = true;
        }

        if (isOpen) {
            mState = 1;
            setContentDescription(mTextOn);
            // Relies on the sizes cached by onDraw.
            mSwitchX = mWidth - mVisibleHeight;
            mBackgroundPaint.setColor(getResources().getColor(R.color.simple_switch_view_highlight_color));
            mBackgroundPaint.setAlpha(255);
        } else {
            mState = 0;
            setContentDescription(mTextOff);
            mSwitchX = 0;
            mBackgroundPaint.setColor(getResources().getColor(R.color.simple_switch_view_bg_color));
            mBackgroundPaint.setAlpha(38);
        }
        invalidate();
    }

    private void initAnim() {
        backgroundFrom = new AnimState("backgroundFrom").add("background_alpha", 38);
        backgroundTo = new AnimState("backgroundTo").add("background_alpha", 255);
        backgroundConfig = new AnimConfig()
                .setSpecial("background_alpha",
                        EaseManager.getStyle(6, 200.0f), new float[0]);

        switchFrom = new AnimState("switchFrom")
                .add("slider_horizontal_offset", 0);
        switchTo = new AnimState("switchTo")
                .add("slider_horizontal_offset", mWidth - mVisibleHeight);
        switchConfig = new AnimConfig()
                .setSpecial("slider_horizontal_offset",
                        EaseManager.getStyle(-2, 0.9f, 0.3f), new float[0]);

        // onBegin switches to the highlight colour before the alpha fade, so fading between 38 and
        // 255 either way shows the highlight.
        backgroundConfig.addListeners(new TransitionListener() {
            @Override
            public void onBegin(Object toTag) {
                mBackgroundPaint.setColor(getResources().getColor(R.color.simple_switch_view_highlight_color));
                mIsColorDone = false;
            }

            @Override
            public void onUpdate(Object toTag, Collection<UpdateInfo> update) {
                UpdateInfo alpha = UpdateInfo.findByName(update, "background_alpha");
                mBackgroundPaint.setAlpha(alpha.getIntValue());
                invalidate();
            }

            @Override
            public void onComplete(Object toTag) {
                // After a fade to off the paint holds the highlight at alpha 38; this restores the
                // plain background colour so it matches setState(false).
                if (mState == 0) {
                    mBackgroundPaint.setColor(getResources().getColor(R.color.simple_switch_view_bg_color));
                    mBackgroundPaint.setAlpha(38);
                }
                mIsColorDone = true;
            }
        });

        switchConfig.addListeners(new TransitionListener() {
            @Override
            public void onBegin(Object toTag) {
                mIsTranslateDone = false;
            }

            @Override
            public void onUpdate(Object toTag, Collection<UpdateInfo> update) {
                UpdateInfo offset = UpdateInfo.findByName(update, "slider_horizontal_offset");
                mSwitchX = offset.getFloatValue();
                invalidate();
            }

            @Override
            public void onComplete(Object toTag) {
                mIsTranslateDone = true;
            }
        });
        // Reset so each release starts as a normal toggle; the drag branches in onTouch set it
        // again afterwards when needed.
        mIsRevert = false;
    }

    public interface OnSwitchStateChangeListener {
        void onTurnOn();

        void onTurnOff();
    }

    public void setOnSwitchStateChangeListener(OnSwitchStateChangeListener listener) {
        mListener = listener;
    }

    private void updateSwitchState() {
        // Reverts are skipped, so the listener fires for taps and for drags that pass halfway.
        if (mListener != null && !mIsRevert) {
            if (mState == 0) {
                mListener.onTurnOff();
            } else {
                mListener.onTurnOn();
            }
        }
    }

    /**
     * Holds what differs by layout direction: where the knob is drawn, the sign of the drag
     * distance and which side the label sits on.
     */
    private interface DirectionController{
        void doSliderDraw(Canvas canvas);
        void doMoveXCalculate(float moveX);
        void doTextDraw(Canvas canvas);
    }

    private class LtrController implements DirectionController{
        @Override
        public void doSliderDraw(Canvas canvas) {
            // Radius is half the full height minus the gap and top hot zone, e.g. 40 - 9 - 10 =
            // 21.
            canvas.drawCircle(mSwitchX + mHalfVisibleHeight, mHalfHeight, mHalfHeight - mInterval - mHotZoneTop, mSliderPaint);
        }

        @Override
        public void doMoveXCalculate(float moveX) {
            mSwitchX = moveX - touchX;
        }

        @Override
        public void doTextDraw(Canvas canvas) {
            if (mState == 1) {
                mTextPaint.setColor(getResources().getColor(R.color.black));
                // On label is centred in the space left of the knob's on position, off label in
                // the space right of the resting knob, e.g. width 200, visible height 60, interval
                // 9 give x 74.5 and 125.5.
                canvas.drawText(mTextOn, (mWidth - mVisibleHeight + mInterval) / 2.0f, mHotZoneTop + (mVisibleHeight / 2.0f) + mDistance, mTextPaint);
            } else if (mState == 0) {
                mTextPaint.setColor(getResources().getColor(R.color.white));
                canvas.drawText(mTextOff, (mWidth + mVisibleHeight - mInterval) / 2.0f, mHotZoneTop + (mVisibleHeight / 2.0f) + mDistance, mTextPaint);
            }
        }
    }

    private class RtlController implements DirectionController{

        @Override
        public void doSliderDraw(Canvas canvas) {
            // Mirror of LTR: offset 0 puts the knob at the right end, and larger offsets move it
            // left.
            canvas.drawCircle(mWidth - mVisibleHeight + mHalfVisibleHeight - mSwitchX, mHalfHeight, mHalfHeight - mInterval - mHotZoneTop, mSliderPaint);
        }

        @Override
        public void doMoveXCalculate(float moveX) {
            // Dragging left gives a positive offset, so the clamping and halfway rules in onTouch
            // apply unchanged.
            mSwitchX = touchX - moveX;
        }

        @Override
        public void doTextDraw(Canvas canvas) {
            if (mState == 1) {
                mTextPaint.setColor(getResources().getColor(R.color.black));
                // Labels swap sides relative to LTR because the knob rests at the right end.
                canvas.drawText(mTextOn, (mWidth + mVisibleHeight - mInterval) / 2.0f, mHotZoneTop + (mVisibleHeight / 2.0f) + mDistance, mTextPaint);
            } else if (mState == 0) {
                mTextPaint.setColor(getResources().getColor(R.color.white));
                canvas.drawText(mTextOff, (mWidth - mVisibleHeight + mInterval) / 2.0f, mHotZoneTop + (mVisibleHeight / 2.0f) + mDistance, mTextPaint);
            }
        }
    }
}
