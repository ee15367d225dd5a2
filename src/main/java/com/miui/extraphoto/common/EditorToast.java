/*
 * A toast-like popup that spans the full width, sizes to its content and takes neither focus nor
 * touches, so input goes to the window beneath. It can dismiss itself through a runnable on its
 * own handler, and a manual dismiss removes that runnable so no pending dismissal is left.
 */
package com.miui.extraphoto.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

public class EditorToast extends PopupWindow {
    private Handler mHandler;
    private TextView mTextView;

    private Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public EditorToast(Context context) {
        super(View.inflate(context, R.layout.common_toast_layout, null), WindowManager.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setFocusable(false);
        setTouchable(false);
        setOutsideTouchable(false);

        View contentView = getContentView();
        mTextView = (TextView) contentView.findViewById(R.id.text);
        // Created without a looper argument, so it binds to the looper of the thread that builds
        // this popup.
        mHandler = new Handler();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        mHandler.removeCallbacks(mDismissRunnable);
    }
}
