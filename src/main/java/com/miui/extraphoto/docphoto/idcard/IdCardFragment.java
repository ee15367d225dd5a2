/*
 * Shows the ID-card result screen: a preview panel, a title, save and discard buttons, and an
 * adjust icon pinned to the preview's bottom-right corner. Button presses go to the host activity
 * through mViewInterface, and the adjust button hides this fragment before asking the host to show
 * the adjust screen. attachIdCardPhoto must run before refreshPreview does anything, because it
 * stores the manager and registers this fragment as its preview callback. Each delivered bitmap
 * arrives in onRefresh, which dismisses the loading indicator and draws the image. Save stays
 * disabled until enableSave is called.
 */
package com.miui.extraphoto.docphoto.idcard;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.miui.extraphoto.common.utils.anim.FolmeUtil;
import com.miui.extraphoto.docphoto.BaseFragment;
import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.iactivity.IdCardActivityInterface;
import com.miui.extraphoto.docphoto.ifragment.IdCardFragInterface;
import com.miui.extraphoto.docphoto.manager.IdCardPhotoManager;
import com.miui.extraphoto.docphoto.manager.PhotoManager;
import com.miui.extraphoto.docphoto.widget.IdCardPreviewView;

public class IdCardFragment extends BaseFragment<IdCardActivityInterface> implements IdCardFragInterface, PhotoManager.PreviewCallback {
    private IdCardPreviewView mIdCardPreviewView;
    private IdCardPhotoManager mIdCardPhotoManager;
    private View mSaveView;
    private ImageView mAdjustIcon;

    /**
     * Runs after every layout pass so the icon keeps following the preview's bounds. For example,
     * with icon size 40, margin 8 and a preview at right=1000, bottom=600, the icon spans 952..992
     * horizontally and 552..592 vertically.
     */
    ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int adjustIconSize = getResources().getDimensionPixelSize(R.dimen.doc_photo_adjust_icon_size);
            int adjustIconPadding = getResources().getDimensionPixelSize(R.dimen.doc_photo_idcard_adjust_icon_margin);
            // The preview's right and bottom are in its parent's coordinates and the icon's bounds
            // are in the icon's parent's coordinates, so both views must share a parent for the
            // corner to line up.
            mAdjustIcon.setLeftTopRightBottom(mIdCardPreviewView.getRight() - adjustIconPadding - adjustIconSize,
                    mIdCardPreviewView.getBottom() - adjustIconPadding - adjustIconSize,
                    mIdCardPreviewView.getRight() - adjustIconPadding,
                    mIdCardPreviewView.getBottom() - adjustIconPadding);
        }
    };

    private View.OnClickListener mAdjustClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The fragment is hidden rather than removed, so show() can bring back the same
            // instance with its views and attached manager intact.
            hide(getFragmentManager());
            mViewInterface.showAdjustFragment();
        }
    };

    private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mViewInterface.onSave();
        }
    };

    private View.OnClickListener mDiscardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mViewInterface.onCancel();
        }
    };

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doc_photo_fragment_idcard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSaveView = view.findViewById(R.id.save);
        View discardView = view.findViewById(R.id.discard);
        FolmeUtil.setOKDiscardAnim(mSaveView);
        FolmeUtil.setOKDiscardAnim(discardView);
        mAdjustIcon = view.findViewById(R.id.adjust_icon);
        TextView title = view.findViewById(R.id.title);
        mIdCardPreviewView = view.findViewById(R.id.id_card_preview);

        // Save starts disabled, and only enableSave turns it on.
        mSaveView.setEnabled(false);
        title.setText(R.string.doc_photo_idcard_mode_title);

        mSaveView.setOnClickListener(mSaveClickListener);
        discardView.setOnClickListener(mDiscardClickListener);
        mAdjustIcon.setOnClickListener(mAdjustClickListener);

        // This listener is removed in onDetach; without that it would keep firing and hold a
        // reference to this fragment.
        mIdCardPreviewView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    @Override
    public void refreshPreview() {
        // The manager is null until attachIdCardPhoto runs, so an earlier call does nothing.
        if (mIdCardPhotoManager != null) {
            mIdCardPhotoManager.preview();
        }
    }

    public void enableSave() {
        mSaveView.setEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The margin dimension is reread because resources can resolve differently under the new
        // configuration. setLayoutParams is what requests the new layout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mIdCardPreviewView.getLayoutParams();
        layoutParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.doc_photo_idcard_white_panel_margin_horizontal));
        layoutParams.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.doc_photo_idcard_white_panel_margin_horizontal));
        mIdCardPreviewView.setLayoutParams(layoutParams);
    }

    @Override
    public void attachIdCardPhoto(IdCardPhotoManager photoManager) {
        mIdCardPhotoManager = photoManager;
        // Registers this fragment so that onRefresh receives the preview bitmaps.
        mIdCardPhotoManager.setPreviewCallback(this);
    }

    @Override
    public void show(FragmentManager fm) {
        // commitAllowingStateLoss lets the transaction commit even after state has been saved, but
        // the change may then be lost on restore.
        fm.beginTransaction().show(this).commitAllowingStateLoss();
    }

    public void hide(FragmentManager fm) {
        fm.beginTransaction().hide(this).commitAllowingStateLoss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mIdCardPreviewView.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        // Clears the callback so the manager stops delivering bitmaps to a detached fragment. This
        // relies on attachIdCardPhoto having run first.
        mIdCardPhotoManager.setPreviewCallback(null);
    }

    @Override
    public void onRefresh(Bitmap bitmap) {
        // The loading indicator is dismissed every time a preview arrives.
        mViewInterface.dismissProcessLoading();
        mIdCardPreviewView.setImages(bitmap);
    }
}
