/*
 * A non-cancelable loading dialog whose square window is centered over an anchor view, shown right
 * away with show or after a delay through a main-looper Handler. showDelayed posts message 0
 * carrying the anchor, handleMessage shows it when it fires, and dismiss removes any pending
 * message so a late show cannot follow a dismiss. updateLocation reapplies the same centering to a
 * window already on screen.
 */
package com.miui.extraphoto.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.miui.extraphoto.common.R;
import com.miui.extraphoto.common.compat.WindowCompat;

public class LoadingDialog extends Dialog implements Handler.Callback {
    private int[] mPosition = new int[2];
    private int mWidth, mHeight;
    private Handler mHandler;

    public LoadingDialog(Context context) {
        super(context, R.style.Refocus_LoadingDialog);
        setCancelable(false);
        mWidth = context.getResources().getDimensionPixelSize(R.dimen.loading_view_size);
        mHeight = mWidth;
        final View loadingView = LayoutInflater.from(context).inflate(R.layout.loading_view, null, false);
        setContentView(loadingView, new ViewGroup.LayoutParams(mWidth, mHeight));
        WindowCompat.setCutoutModeShortEdges(getWindow());
        mHandler = new Handler(Looper.getMainLooper(), this);
    }

    public void show(View anchorView) {
        if (!anchorView.isAttachedToWindow()) {
            return;
        }
        // Centers the window on the anchor in window coordinates: an anchor at (100, 200) sized
        // 80x40 with a 60px dialog gives x = 100 + 40 - 30 = 110 and y = 200 + 20 - 30 = 190.
        anchorView.getLocationInWindow(mPosition);
        final WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.gravity = Gravity.TOP | Gravity.START;
        attributes.width = mWidth;
        attributes.height = mHeight;
        attributes.x = mPosition[0];
        attributes.y = mPosition[1];
        attributes.x += anchorView.getWidth() / 2;
        final int centerY = mPosition[1] + anchorView.getHeight() / 2;
        attributes.x -= mWidth / 2;
        attributes.y = centerY - mHeight / 2;
        super.show();
    }

    public void updateLocation(View anchorView) {
        if (!anchorView.isAttachedToWindow()) {
            return;
        }
        anchorView.getLocationInWindow(mPosition);
        final WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.gravity = Gravity.TOP | Gravity.START;
        attributes.width = mWidth;
        attributes.height = mHeight;
        attributes.x = mPosition[0];
        attributes.y = mPosition[1];
        attributes.x += anchorView.getWidth() / 2;
        final int centerY = mPosition[1] + anchorView.getHeight() / 2;
        attributes.x -= mWidth / 2;
        attributes.y = centerY - mHeight / 2;
        // The dialog is already showing here, so the changed attributes must be pushed to the
        // window explicitly.
        getWindow().setAttributes(attributes);
    }

    public void showDelayed(View anchorView) {
        showDelayed(anchorView, 600);
    }

    public void showDelayed(View anchorView, long delayTime) {
        // Only one delayed show is pending at a time; a new call replaces the earlier anchor and
        // restarts the delay.
        mHandler.removeMessages(0);
        final Message message = mHandler.obtainMessage(0);
        message.obj = anchorView;
        mHandler.sendMessageDelayed(message, delayTime);
    }

    @Override
    public void dismiss() {
        mHandler.removeMessages(0);
        super.dismiss();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The attachment check in show runs when the message fires, so an anchor detached during
        // the delay is skipped silently.
        if (msg.what == 0 && msg.obj != null) {
            show((View) msg.obj);
            return true;
        }
        return false;
    }
}
