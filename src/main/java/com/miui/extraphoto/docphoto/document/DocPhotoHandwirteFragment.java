/*
 * Hosts the handwriting editor, which is seeded with the manager's current preview and, as a
 * bottom layer, its origin recover bitmap. An edit listener connects the view to the manager's
 * colour lookup, the menu's undo and redo enable states, and the activity's loading indicator.
 * Paint size, mode, origin drawing, revoke and revert calls are forwarded to the view and do
 * nothing before it exists. saveNodes writes the drawn node list back to the manager.
 */
package com.miui.extraphoto.docphoto.document;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.extraphoto.docphoto.BaseFragment;
import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.iactivity.ActivityInterface;
import com.miui.extraphoto.docphoto.ifragment.DocPhotoMenuFragInterface;
import com.miui.extraphoto.docphoto.manager.DocPhotoManager;
import com.miui.extraphoto.docphoto.widget.HandwriteEditView;

public class DocPhotoHandwirteFragment extends BaseFragment<ActivityInterface> {

    private DocPhotoMenuFragInterface mDonPhotoMenuInterface;
    private View mRootView;
    private DocPhotoManager mPhotoManager;
    private HandwriteEditView mEditView;

    /**
     * Links the edit view to this fragment's collaborators. It is installed in onViewCreated even
     * when no manager is attached.
     */
    private HandwriteEditView.EditListener mEditListener = new HandwriteEditView.EditListener() {
        @Override
        public int getColor(Bitmap bitmap) {
            if (mPhotoManager == null) {
                // With no manager attached, the colour lookup returns 0.
                return 0;
            }
            return mPhotoManager.getModeColor(bitmap);
        }

        @Override
        public void onNodesChanged() {
            if (mEditView == null)
                return;
            // Passes isRevokable as both the first and third flags, with isRevertable in the
            // middle. The menu presenter must already be attached.
            mDonPhotoMenuInterface.setCompateEnable(mEditView.isRevokable(), mEditView.isRevertable(), mEditView.isRevokable());
        }

        @Override
        public void showProcess() {
            // mViewInterface comes from the base fragment and shows the host's loading indicator
            // while the view is processing.
            mViewInterface.showProcessLoading();
        }

        @Override
        public void dismissProcess() {
            mViewInterface.dismissProcessLoading();
        }
    };

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.doc_photo_handwrite_fragment, viewGroup, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEditView = view.findViewById(R.id.handwrite_edit_view);
        // The manager must be attached before view creation, or the editor starts with no images.
        if (mPhotoManager != null) {
            mEditView.setBitmap(mPhotoManager.getCurrentPreview());
            mEditView.setBottomBitmap(mPhotoManager.getOriginRecoverBitmap());
        }
        mEditView.setEditListener(mEditListener);
    }

    public void attachDocPhotoMenuPresenter(DocPhotoMenuFragInterface docPhotoPresenter) {
        mDonPhotoMenuInterface = docPhotoPresenter;
    }

    public void attachDocPhoto(DocPhotoManager photoManager) {
        mPhotoManager = photoManager;
    }

    public void setPaintSize(float paintSize) {
        if (mEditView != null) {
            mEditView.setPaintSize(paintSize);
        }
    }

    public void drawOrigin(boolean drawOrigin) {
        if (mEditView != null) {
            mEditView.drawOrigin(drawOrigin);
        }
    }

    public boolean isEdited() {
        // Reports false before the view exists, so no edits are assumed.
        return mEditView == null ? false : mEditView.isEdited();
    }

    public void setMode(int mode) {
        if (mEditView != null) {
            mEditView.setMode(mode);
        }
    }

    public void saveNodes() {
        if (mPhotoManager != null) {
            // Checks only the manager, so this should be called only after onViewCreated has set
            // the edit view.
            mPhotoManager.setHandNodeList(mEditView.getNodeList());
        }
    }

    public void doRevoke() {
        if (mEditView != null) {
            mEditView.doRevoke();
        }
    }

    public void doRevert() {
        if (mEditView != null) {
            mEditView.doRevert();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mEditView != null) {
            // Lets the edit view free its resources when the fragment's view is torn down.
            mEditView.release();
        }
    }
}
