/*
 * Shows the document crop editor: the raw bitmap in an AdjustRegionView whose corner points the
 * user drags, a preview of the enhanced result, and save and discard buttons that forward to the
 * host through mViewInterface. The host must call attachRawDocPhoto before the view is created,
 * because onViewCreated reads the bitmap and registers the preview callback on the manager.
 * pointsInited later supplies the detected points and enables save. Every finger-up writes the
 * edited points back to the manager, and the region view's rightSide flag turns save and preview
 * on or off.
 */
package com.miui.extraphoto.docphoto.document;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.extraphoto.common.utils.anim.FolmeUtil;
import com.miui.extraphoto.docphoto.BaseFragment;
import com.miui.extraphoto.docphoto.OnPointUpdateListener;
import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.iactivity.DocPhotoCameraActivityInterface;
import com.miui.extraphoto.docphoto.ifragment.RawDocPhotoAdjustFragInterface;
import com.miui.extraphoto.docphoto.manager.DocPhotoManager;
import com.miui.extraphoto.docphoto.manager.PhotoManager;
import com.miui.extraphoto.docphoto.widget.AdjustRegionView;

public class DocPhotoPostProcessingFragment extends BaseFragment<DocPhotoCameraActivityInterface> implements RawDocPhotoAdjustFragInterface, OnPointUpdateListener {

    protected AdjustRegionView mAdjustRegionView;
    protected View mDiscardView;
    protected View mSaveView;
    protected DocPhotoManager mRawDocPhotoManager;

    private View mPreviewIconView;
    private ImageView mPreviewView;

    /**
     * Fades the rendered result in over the editor and makes it clickable so that a tap dismisses
     * it. It also ends the loading state that the preview click started.
     */
    private final PhotoManager.PreviewCallback mPreviewCallback = (rawBitmap) -> {
        mPreviewView.setImageBitmap(rawBitmap);
        mPreviewView.setAlpha(0f);
        mPreviewView.setVisibility(View.VISIBLE);
        mPreviewView.setClickable(true);
        mPreviewView.animate().alpha(1f).setListener(null).start();
        mViewInterface.dismissProcessLoading();
    };

    private final View.OnClickListener mDismissListener = v -> {
        // Clickability is removed first, so extra taps during the fade-out do nothing. The preview
        // icon is re-enabled only when the fade ends.
        mPreviewView.setClickable(false);
        mPreviewView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mPreviewView.setVisibility(View.GONE);
                mPreviewIconView.setEnabled(true);
            }
        }).start();
    };

    /**
     * Reapplies the bitmap and points once the region view has been laid out at its new size. The
     * listener removes itself, so it runs once per size change.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mEditorGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mAdjustRegionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (mRawDocPhotoManager != null) {
                mAdjustRegionView.setBitmapAndPoints(mRawDocPhotoManager.getRawBitmapDelegate(), mRawDocPhotoManager.getPointsDelegate());
            }
        }
    };

    private final View.OnClickListener mPreviewClickListener = v -> {
        // The icon stays disabled until the preview is dismissed, so a second preview cannot be
        // requested while one is pending or shown.
        mPreviewIconView.setEnabled(false);
        mRawDocPhotoManager.preview();
        mViewInterface.showProcessLoading();
    };

    private final View.OnClickListener mSaveClickListener = v -> {
        FolmeUtil.setOKDiscardAnim(mSaveView);
        mViewInterface.onSave();
    };

    private final View.OnClickListener mDiscardClickListener = v -> {
        FolmeUtil.setOKDiscardAnim(mDiscardView);
        mViewInterface.onCancel();
    };

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doc_photo_fragment_camera_doc_adjust, container, false);
    }

    @Override
    public void onViewCreated(View parent, Bundle savedInstanceState) {
        super.onViewCreated(parent, savedInstanceState);
        // The loading state lasts until pointsInited, or a finished preview, dismisses it.
        mViewInterface.showProcessLoading();
        mSaveView = parent.findViewById(R.id.save);
        mDiscardView = parent.findViewById(R.id.discard);
        ((TextView) parent.findViewById(R.id.title)).setText(R.string.doc_photo_adjust_section_title);
        mAdjustRegionView = parent.findViewById(R.id.adjust_region);
        mPreviewIconView = parent.findViewById(R.id.preview_icon);
        mPreviewView = parent.findViewById(R.id.preview_view);

        // Save stays disabled until pointsInited supplies the detected corners.
        mSaveView.setEnabled(false);

        // Requires attachRawDocPhoto to have been called already; otherwise mRawDocPhotoManager is
        // null here.
        Bitmap sourceBitmap = mRawDocPhotoManager.getRawBitmapDelegate();
        mAdjustRegionView.setBitmap(sourceBitmap);
        mAdjustRegionView.setOnPointsUpdateListener(this);
        initListeners();
    }

    private void initListeners() {
        mPreviewIconView.setOnClickListener(mPreviewClickListener);
        mSaveView.setOnClickListener(mSaveClickListener);
        mDiscardView.setOnClickListener(mDiscardClickListener);
        mPreviewView.setOnClickListener(mDismissListener);
        // This callback is cleared in onDestroyView.
        mRawDocPhotoManager.setPreviewCallback(mPreviewCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mViewInterface != null) {
            mViewInterface.dismissProcessLoading();
        }
        if (mRawDocPhotoManager != null) {
            // Clearing the callback keeps a preview that finishes after the view is destroyed from
            // touching views that are gone.
            mRawDocPhotoManager.setPreviewCallback(null);
        }
    }

    @Override
    public void onScreenSizeChanged(int flags) {
        super.onScreenSizeChanged(flags);
        // Registered on each size change; the listener removes itself on the next layout pass.
        mAdjustRegionView.getViewTreeObserver().addOnGlobalLayoutListener(mEditorGlobalLayoutListener);
    }

    @Override
    public void attachRawDocPhoto(DocPhotoManager rawDocPhotoManager) {
        mRawDocPhotoManager = rawDocPhotoManager;
    }

    /**
     * Called from the host's onExtractFinish. It needs the view to exist, because it uses
     * mAdjustRegionView and mSaveView directly.
     */
    public void pointsInited() {
        mAdjustRegionView.setPoints(mRawDocPhotoManager.getPointsDelegate());
        mViewInterface.dismissProcessLoading();
        mSaveView.setEnabled(true);
    }

    @Override
    public void onInit(boolean rightSide) {
        // When the region view reports rightSide as false, both save and preview are disabled.
        mSaveView.setEnabled(rightSide);
        mPreviewIconView.setEnabled(rightSide);
    }

    @Override
    public void onUpdate(boolean rightSide) {
        mSaveView.setEnabled(rightSide);
        mPreviewIconView.setEnabled(rightSide);
    }

    @Override
    public void onFingerUp() {
        // Writes the edited corners to the manager so that later previews and exports use them.
        mRawDocPhotoManager.setPointsDelegate(mAdjustRegionView.getPoints());
    }
}
