/*
 * A ConstraintLayout that wires its inflated undo, redo and compare image buttons to two listeners
 * set from outside. Undo and redo clicks go to the RenderRecord listener as previousRecord and
 * nextRecord; holding compare shows the original bitmap, and releasing or cancelling shows the
 * preview again. Callers set enabled and visible state through onMenuUpdated, setMenuEnable and
 * the compare setters, and all three buttons start disabled. Until the listeners are set, taps do
 * nothing. On detach, Folme animations on the buttons are cleaned.
 */
package com.miui.extraphoto.docphoto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.miui.extraphoto.common.utils.anim.AnimParams;
import com.miui.extraphoto.common.utils.anim.FolmeUtil;
import com.miui.extraphoto.common.widget.RenderRecord;
import com.miui.extraphoto.docphoto.BitmapCompareListener;
import com.miui.extraphoto.docphoto.R;

import java.util.Collection;

import miuix.animation.Folme;
import miuix.animation.base.AnimConfig;
import miuix.animation.controller.AnimState;
import miuix.animation.listener.TransitionListener;
import miuix.animation.listener.UpdateInfo;
import miuix.animation.utils.EaseManager;

public class UndoRedoCompareView extends ConstraintLayout {
    private ImageView mUndoIv;
    private ImageView mRedoIv;
    private ImageView mCompareIv;

    private AnimConfig mAnimConfig;
    private RenderRecord mRenderRecordListener;
    private BitmapCompareListener mBitmapCompareListener;

    public UndoRedoCompareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are looked up here, not in the constructor, because they exist only once
        // inflation finishes; init needs them non-null.
        mUndoIv = findViewById(R.id.operation_revoke);
        mRedoIv = findViewById(R.id.operation_revert);
        mCompareIv = findViewById(R.id.operation_compare);
        init();
    }

    private void init() {
        mUndoIv.setOnClickListener(mOnClickListener);
        mRedoIv.setOnClickListener(mOnClickListener);

        // The buttons stay disabled until onMenuUpdated or setMenuEnable reports actions that are
        // available.
        mUndoIv.setEnabled(false);
        mRedoIv.setEnabled(false);
        mCompareIv.setEnabled(false);

        animButton(mUndoIv);
        animButton(mRedoIv);

        // mAnimConfig is kept in a field so that onDetachedFromWindow can clear it.
        mAnimConfig = new AnimConfig().setEase(18);
        AnimParams ap = new AnimParams.Builder().setAlpha(0.6f)
                .setScale(1.0f).build();

        // Compare only dims to 0.6 alpha while pressed; its action comes from the touch listener
        // below, not from a click listener.
        FolmeUtil.setCustomTouchAnim(mCompareIv, ap, null, mAnimConfig, null);

        mCompareIv.setOnTouchListener(mCompareTouchListener);
    }

    private void animButton(View touchView) {
        AnimParams ap2 = new AnimParams.Builder().setAlpha(0.6f)
                .setTint(0f, 0f, 0f, 0f).setScale(1.0f).build();
        AnimParams ap3 = new AnimParams.Builder().setAlpha(1f)
                .setTint(0f, 0f, 0f, 0f).setScale(1.0f).build();

        // While pressed the button dims to 0.6 alpha, and on release it goes back to 1, with zero
        // tint and unchanged scale in both states.
        FolmeUtil.setCustomTouchAnim(touchView, ap2, ap3, null, null);
    }


    /**
     * GONE frees the layout space, unlike setCompareVisible, which uses INVISIBLE.
     */
    public void setUndoRedoState(boolean visibility) {
        mUndoIv.setVisibility(visibility ? View.VISIBLE : View.GONE);
        mRedoIv.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no listener set, clicks are dropped.
            if (mRenderRecordListener != null) {
                int viewId = v.getId();
                if (viewId == R.id.operation_revoke) {
                    mRenderRecordListener.previousRecord();
                } else if (viewId == R.id.operation_revert) {
                    mRenderRecordListener.nextRecord();
                }
            }
        }
    };

    private final View.OnTouchListener mCompareTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false without a listener leaves the event unconsumed for other handlers.
            if (mBitmapCompareListener == null) {
                return false;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mBitmapCompareListener.showOriginBitmap();
                    break;
                // CANCEL is handled like UP, so a gesture that is interrupted still goes back to
                // the preview instead of leaving the original on screen.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mBitmapCompareListener.showPreviewBitmap();
                    break;
            }

            // Consuming the event keeps the later UP or CANCEL events of the gesture coming to
            // this listener.
            return true;
        }
    };

    /**
     * If all three flags are false, visibility is left as it was. Otherwise the undo, redo and
     * compare buttons become visible. Compare is enabled by canUndo or canCompare, so (false,
     * true, false) shows the buttons but leaves compare disabled.
     */
    public void onMenuUpdated(boolean canUndo, boolean canRedo, boolean canCompare) {
        if (!canUndo && !canRedo && !canCompare) {
            mCompareIv.setEnabled(false);
        } else {
            setUndoRedoState(true);
            mCompareIv.setVisibility(View.VISIBLE);
        }
        mUndoIv.setEnabled(canUndo);
        mRedoIv.setEnabled(canRedo);
        mCompareIv.setEnabled(canUndo || canCompare);
    }

    /**
     * Unlike onMenuUpdated, this touches only the enabled state and applies canCompare directly.
     */
    public void setMenuEnable(boolean canUndo, boolean canRedo, boolean canCompare) {
        mUndoIv.setEnabled(canUndo);
        mRedoIv.setEnabled(canRedo);
        mCompareIv.setEnabled(canCompare);
    }

    public void compareFadeIn() {
        // The early return stops repeated calls from restarting the fade.
        if (mCompareIv.getVisibility() == VISIBLE) {
            return;
        }
        // Image alpha is set to 0 before the view is shown so it does not flash at full opacity.
        // Each Folme update then writes the animated 0–255 value into image alpha, and view alpha
        // is left alone.
        mCompareIv.setImageAlpha(0);
        mCompareIv.setVisibility(VISIBLE);
        AnimState fadeFrom = new AnimState("fadeFrom").add("fade_alpha", 0);
        AnimState fadeTo = new AnimState("fadeTo").add("fade_alpha", 255);
        AnimConfig config = new AnimConfig().setSpecial("fade_alpha", EaseManager.getStyle(6, 200f));
        config.addListeners(new TransitionListener() {
            @Override
            public void onUpdate(Object target, Collection<UpdateInfo> updateList) {
                UpdateInfo info = UpdateInfo.findByName(updateList, "fade_alpha");
                mCompareIv.setImageAlpha(info.getIntValue());
            }
        });
        Folme.useValue().fromTo(fadeFrom, fadeTo, config);
    }

    public void setCompareVisible(boolean visible) {
        mCompareIv.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setCompareEnable(boolean enable) {
        mCompareIv.setEnabled(enable);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Folme.clean(mRedoIv, mUndoIv, mCompareIv, this);
        if (mAnimConfig != null) {
            mAnimConfig.clear();
        }
    }

    public void setRenderRecordListener(RenderRecord renderRecord) {
        mRenderRecordListener = renderRecord;
    }

    public void setBitmapCompareListener(BitmapCompareListener listener) {
        mBitmapCompareListener = listener;
    }
}
