/*
 * Stacks an image view and a corner-region overlay in one full-size frame so the user can adjust a
 * document region over a bitmap. The bitmap is bound to the overlay first and then shown. Points
 * reach the overlay in a delayed task that also runs its color and fade-in steps. Point reads and
 * listener registration pass straight to the overlay.
 */
package com.miui.extraphoto.docphoto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.miui.extraphoto.docphoto.OnPointUpdateListener;
import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.ui.EditorView;

public class AdjustRegionView extends FrameLayout {

    private RegionController mRegionController;
    private EditorView mEditorView;

    public AdjustRegionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The editor is added before the controller, so the controller is drawn above it and, as the
     * last child, is offered touch events first.
     */
    private void init(Context context) {
        mRegionController = new RegionController(context);
        mEditorView = new EditorView(context);

        // Both children share one full-size, centered layout params; the padding goes only on the
        // image view, so the picture is inset while the overlay keeps the whole frame.
        int paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.doc_photo_adjust_region_padding_horizontal);
        int paddingVertical = getResources().getDimensionPixelOffset(R.dimen.doc_photo_adjust_region_padding_vertical);
        mEditorView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        addView(mEditorView, params);
        addView(mRegionController, params);
    }

    public void setBitmap(Bitmap bitmap) {
        // The controller is attached to the image view and bitmap before the bitmap is displayed.
        mRegionController.attachImageView(mEditorView, bitmap);
        mEditorView.setImageBitmap(bitmap);
    }

    public void setBitmapAndPoints(Bitmap bitmap, float[] points) {
        setBitmap(bitmap);
        setPoints(points);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d("AdjustRegionView", String.format("image size: %dx%d," +
                        "mRegionController size: %dx%d",
                mEditorView.getMeasuredWidth(), mEditorView.getMeasuredHeight(),
                mRegionController.getMeasuredWidth(), mRegionController.getMeasuredHeight()));
    }

    public float[] getPoints() {
        return mRegionController.getPoints();
    }

    /**
     * The controller gets the points only when this task runs on the UI thread 100 ms later, so a
     * getPoints call made sooner reads whatever it held before. Color, points and fade-in are
     * applied in that order.
     */
    public void setPoints(final float[] points) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mRegionController.colorBeforeFadeIn();
                mRegionController.setPoints(points);
                mRegionController.fadeIn();
            }
        }, 100);
    }

    public void setOnPointsUpdateListener(OnPointUpdateListener listener) {
        mRegionController.setOnPointsUpdateListener(listener);
    }
}
