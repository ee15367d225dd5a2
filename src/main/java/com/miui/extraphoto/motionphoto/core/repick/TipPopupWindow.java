/*
 * Shows a transparent, full-window, non-touchable popup with one text tip anchored at the
 * top-start of the given view's window. Each display restarts a 2000 ms timer whose runnable
 * dismisses it. A play tip has priority: while it is up, show() only stores the latest request.
 * When the timer fires, the stored tip is shown for its own 2000 ms instead of closing, and the
 * next run dismisses.
 */
package com.miui.extraphoto.motionphoto.core.repick;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.miui.extraphoto.motionphoto.R;

class TipPopupWindow extends PopupWindow {
    private TextView mTextView;
    private Handler mHandler;
    private Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag lets later show() calls display at once.
            if (mShowingPlayTip) {
                mShowingPlayTip = false;
            }

            if (pendingTip != null) {
                // the queued tip is shown once, then dismissed on the next run
                TipParams tip = pendingTip;
                pendingTip = null;
                showInner(tip.resId, tip.contextView);
            } else {
                dismiss();
            }
        }
    };

    private boolean mShowingPlayTip;

    private TipParams pendingTip;

    TipPopupWindow(Context context) {
        // Filling the window while staying untouchable lets touches pass through to the views
        // below.
        super(View.inflate(context, R.layout.motion_photo_toast, null), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(false);
        setTouchable(false);
        setOutsideTouchable(false);
        setAnimationStyle(R.style.MotionTipAnimation);
        mTextView = getContentView().findViewById(R.id.text);
        // A Handler built with no Looper binds to the constructing thread's Looper, so this must
        // be created on a thread that has one.
        mHandler = new Handler();
    }

    public void showPlayTip(int resId, View contextView) {
        mShowingPlayTip = true;
        showInner(resId, contextView);
    }

    private void showInner(int resId, View contextView) {
        mTextView.setText(resId);
        showAtLocation(contextView, Gravity.START | Gravity.TOP, 0, 0);
        // Removing first restarts the timer. For example, shows 1500 ms apart keep the tip up
        // until 3500 ms after the first.
        mHandler.removeCallbacks(mDismissRunnable);
        mHandler.postDelayed(mDismissRunnable, 2000);
    }

    public void show(int textId, View contextView) {
        if (mShowingPlayTip) {
            // Only one request is kept; a newer call overwrites an older pending one.
            pendingTip = new TipParams(textId, contextView);
        } else {
            showInner(textId, contextView);
        }
    }

    private static class TipParams {
        public TipParams(int resId, View contextView) {
            this.resId = resId;
            this.contextView = contextView;
        }

        int resId;
        View contextView;
    }

    @Override
    public void dismiss() {
        // Clearing the pending tip and the timer stops a dismissed popup from reappearing with a
        // queued tip.
        pendingTip = null;
        super.dismiss();
        mHandler.removeCallbacks(mDismissRunnable);
    }

}
