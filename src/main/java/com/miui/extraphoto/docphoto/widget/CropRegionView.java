/*
 * Builds the crop screen: an animated image view with a corner-region overlay stacked above it in
 * one frame. A bitmap and rotation go to the image view, while the initial points reach the
 * overlay 100 ms later through a posted task. As the image view's rotate listener, the view hides
 * the overlay while a rotation runs and shows it afterwards. It also asks the overlay to refresh
 * its points whenever the image matrix changes. The image view's padding is reset on each size
 * change, full or halved depending on how much of the screen the view covers.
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
import com.miui.extraphoto.docphoto.ui.AnimEditorView;
import com.miui.extraphoto.docphoto.ui.EditorView;

public class CropRegionView extends FrameLayout implements EditorView.OnRotateListener {

    private RegionController mRegionController;
    private AnimEditorView mEditorView;
    /**
     * Display size in pixels, read once when the instance is created; onSizeChanged uses it to
     * judge whether the view covers more than half the screen in each direction.
     */
    private final int screenWidth = getResources().getDisplayMetrics().widthPixels;
    private final int screenHeight = getResources().getDisplayMetrics().heightPixels;
    /**
     * Padding applied to the image view; init sets the full values and onSizeChanged may later
     * halve them.
     */
    private int paddingHorizontal;
    private int paddingVertical;

    public CropRegionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mRegionController = new RegionController(context);
        mEditorView = new AnimEditorView(context);
        // Registered before the children are added, so rotation start and end and every matrix
        // change call back into this view.
        mEditorView.setOnRotateListener(this);

        paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.doc_photo_adjust_region_padding_horizontal);
        paddingVertical = getResources().getDimensionPixelOffset(R.dimen.doc_photo_adjust_region_padding_vertical);
        mEditorView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        FrameLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        addView(mEditorView, params);
        addView(mRegionController, params);
    }

    public void setBitmap(Bitmap bitmap, int rotate) {
        // The controller is attached first, then the rotation is set before the bitmap is handed
        // to the image view.
        mRegionController.attachImageView(mEditorView, bitmap);
        mEditorView.setRotateDegree(rotate);
        mEditorView.setImageBitmap(bitmap, true);
    }

    public void showLiner() {
        mRegionController.setVisibility(VISIBLE);
    }

    public void hideLiner() {
        mRegionController.setVisibility(INVISIBLE);
    }

    public void rotatePreview(int degree) {
        mEditorView.rotateImage(degree);
    }

    @Override
    public void onRotateBegin() {
        hideLiner();
    }

    @Override
    public void onRotateEnd() {
        showLiner();
    }

    @Override
    public void onMatrixChanged() {
        // Keeps the overlay's corner positions in step with the picture after each matrix change.
        if (null != mRegionController) {
            mRegionController.refreshPoints();
        }
    }

    public void setBitmapAndPoints(Bitmap bitmap, float[] points, int rotate) {
        setBitmap(bitmap, rotate);
        setPoints(points);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Width and height exclude this view's own padding. Example: on a 1080x2340 screen a
        // 1080x1000 content area fails the height test, since 1000 is not above 1170, so both
        // paddings are halved; integer division drops any odd remainder.
        final int width = w - getPaddingLeft() - getPaddingRight();
        final int height = h - getPaddingTop() - getPaddingBottom();

        // halve the padding when the view takes at most half of the screen
        if (width > screenWidth / 2 && height > screenHeight / 2) {
            paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.doc_photo_adjust_region_padding_horizontal);
            paddingVertical = getResources().getDimensionPixelOffset(R.dimen.doc_photo_adjust_region_padding_vertical);
        } else {
            paddingHorizontal = getResources().getDimensionPixelSize(R.dimen.doc_photo_adjust_region_padding_horizontal) / 2;
            paddingVertical = getResources().getDimensionPixelOffset(R.dimen.doc_photo_adjust_region_padding_vertical) / 2;
        }
        // Only this call changes what is on screen; updating the stored fields alone moves
        // nothing.
        if (null != mEditorView) {
            mEditorView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        }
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

    public int getRotate() {
        return mEditorView.getRotateDegree();
    }

    public boolean isPointMoved() {
        return mRegionController.isPointMoved();
    }

    /**
     * The controller gets the points only when this task runs on the UI thread 100 ms later;
     * color, points and fade-in are applied in that order.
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

    /**
     * Releases only the image view; the controller gets no release call here.
     */
    public void release() {
        if (null != mEditorView) {
            mEditorView.release();
        }
    }
}
