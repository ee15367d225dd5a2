/*
 * Hosts the crop editor, which draws the manager's raw bitmap, corner points and rotation. The
 * edit view keeps the user's edits until savePointsAndRotate copies the points, rotation and moved
 * flag back into the manager. Point callbacks turn the menu's save button on or off. The manager
 * and the menu presenter must be attached before the view is created and before any point callback
 * arrives.
 */
package com.miui.extraphoto.docphoto.document;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.miui.extraphoto.docphoto.BaseFragment;
import com.miui.extraphoto.docphoto.OnPointUpdateListener;
import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.iactivity.ActivityInterface;
import com.miui.extraphoto.docphoto.ifragment.DocPhotoMenuFragInterface;
import com.miui.extraphoto.docphoto.manager.DocPhotoManager;
import com.miui.extraphoto.docphoto.widget.CropRegionView;

public class DocPhotoCropFragment extends BaseFragment<ActivityInterface> implements OnPointUpdateListener {

    private DocPhotoMenuFragInterface mDonPhotoMenuInterface;
    private View mRootView;
    private DocPhotoManager mPhotoManager;
    private CropRegionView mEditView;

    /**
     * Removes itself first, so it runs only once after each screen-size change. It then reloads
     * bitmap, points and rotation once the view has been laid out at its new size.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mEditorGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mEditView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (mPhotoManager != null) {
                mEditView.setBitmapAndPoints(mPhotoManager.getRawBitmapDelegate(), mPhotoManager.getPointsDelegate(), mPhotoManager.getRotate());
            }
        }
    };

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.doc_photo_crop_fragment, viewGroup, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps a copy of the current configuration, so later changes to the live resources object
        // do not alter it.
        mConfiguration = new Configuration(getResources().getConfiguration());
        mEditView = view.findViewById(R.id.crop_edit_view);
        // Without an attached manager, the editor gets no bitmap and no listener, so no
        // save-enable callbacks arrive.
        if (mPhotoManager != null) {
            mEditView.setBitmapAndPoints(mPhotoManager.getRawBitmapDelegate(), mPhotoManager.getPointsDelegate(), mPhotoManager.getRotate());
            mEditView.setOnPointsUpdateListener(this);
        }
    }

    /**
     * Passes 1 to the preview rotation; rightRotate passes 2. It does nothing until both the view
     * and the manager exist.
     */
    public void leftRotate() {
        if (mEditView == null || mPhotoManager == null)
            return;
        mEditView.rotatePreview(1);
    }

    public void rightRotate() {
        if (mEditView == null || mPhotoManager == null)
            return;
        mEditView.rotatePreview(2);
    }

    /**
     * Marks the photo as cropped only when the user actually moved a point, not just when it was
     * rotated.
     */
    public void savePointsAndRotate() {
        if (mPhotoManager != null && mEditView != null) {
            mPhotoManager.setPointsDelegate(mEditView.getPoints());
            mPhotoManager.setRotate(mEditView.getRotate());
            mPhotoManager.setCroped(mEditView.isPointMoved());
        }
    }

    public void attachDocPhoto(DocPhotoManager photoManager) {
        mPhotoManager = photoManager;
    }

    public void attachDocPhotoMenuPresenter(DocPhotoMenuFragInterface docPhotoPresenter) {
        mDonPhotoMenuInterface = docPhotoPresenter;
    }

    @Override
    public void onScreenSizeChanged(int screenLayoutSize) {
        super.onScreenSizeChanged(screenLayoutSize);
        // Defers the reload to the next layout pass, because the view's new size is not known yet
        // at this point.
        mEditView.getViewTreeObserver().addOnGlobalLayoutListener(mEditorGlobalLayoutListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mEditView != null) {
            mEditView.release();
        }
    }

    /**
     * The initial and updated point states both go straight to the menu's save button, so the
     * presenter must already be attached.
     */
    @Override
    public void onInit(boolean enable) {
        mDonPhotoMenuInterface.setSaveEnable(enable);
    }

    @Override
    public void onUpdate(boolean enable) {
        mDonPhotoMenuInterface.setSaveEnable(enable);
    }

    /**
     * Lifting a finger needs no action here, because save state already follows onUpdate.
     */
    @Override
    public void onFingerUp() {}
}
