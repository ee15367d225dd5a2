/*
 * Lets the user drag the region corners on the portrait and emblem photos, one side at a time
 * chosen by tabs. attachIdCardPhoto, called when the fragment attaches, keeps the manager and
 * copies both sides' points before the view exists, and onViewCreated then shows the portrait
 * side. Points are captured into the current side's array on finger up, and the save button is
 * enabled only while both sides' regions are valid. Save closes the fragment, writes both arrays
 * back to the manager, tells the activity when something changed and refreshes the presenter's
 * preview. Discard or back with changes asks for confirmation first, and confirming closes the
 * fragment without writing any points.
 */
package com.miui.extraphoto.docphoto.idcard;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.miui.extraphoto.common.utils.ScreenUtils;
import com.miui.extraphoto.common.utils.anim.FolmeUtil;
import com.miui.extraphoto.common.widget.AlertDialogFragment;
import com.miui.extraphoto.docphoto.BaseFragment;
import com.miui.extraphoto.docphoto.OnPointUpdateListener;
import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.iactivity.IdCardActivityInterface;
import com.miui.extraphoto.docphoto.ifragment.IdCardAdjustFragInterface;
import com.miui.extraphoto.docphoto.ifragment.IdCardFragInterface;
import com.miui.extraphoto.docphoto.manager.IdCardPhotoManager;
import com.miui.extraphoto.docphoto.widget.AdjustRegionView;
import com.miui.extraphoto.docphoto.widget.IdCardTabView;

public class IdCardAdjustFragment extends BaseFragment<IdCardActivityInterface> implements IdCardAdjustFragInterface
        , OnPointUpdateListener {
    protected View mSaveView;
    protected View mDiscardView;
    protected AdjustRegionView mAdjustRegionView;
    private IdCardTabView idCardTabView;
    private IdCardFragInterface mIdCardFragInterface;
    private IdCardPhotoManager mIdCardPhotoManager;
    /**
     * Working copies per side: these, not the manager's points, are what tab switches show and
     * save writes back.
     */
    private float[] mPortraitPoints;
    private float[] mEmblemPoints;
    /**
     * Set by any point update, even one that ends at the original position; it decides whether
     * discard and back ask for confirmation.
     */
    private boolean mModified;
    /**
     * Per-side validity, starting true; a side keeps its last value while the other tab is shown.
     */
    private boolean mPortraitRegionValid = true;
    private boolean mEmblemRegionValid = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doc_photo_fragment_idcard_adjust, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSaveView = view.findViewById(R.id.save);
        mDiscardView = view.findViewById(R.id.discard);
        FolmeUtil.setOKDiscardAnim(mSaveView);
        FolmeUtil.setOKDiscardAnim(mDiscardView);
        mAdjustRegionView = view.findViewById(R.id.adjust_region);
        idCardTabView = view.findViewById(R.id.tabs);
        TextView title = view.findViewById(R.id.title);
        title.setText(R.string.doc_photo_adjust_section_title);
        idCardTabView.setTabSelectListener(mTabSelectListener);
        mSaveView.setOnClickListener(mSaveClickListener);
        mDiscardView.setOnClickListener(mDiscardClickListener);
        // Relies on attachIdCardPhoto having already set mIdCardPhotoManager.
        updateRegionView(mIdCardPhotoManager.getPortraitBitmapDelegate(), mIdCardPhotoManager.getPortraitPointsDelegate());
        mAdjustRegionView.setOnPointsUpdateListener(this);
        updateTabsMargin();
    }

    @Override
    public void onScreenSizeChanged(int screenHeight) {
        super.onScreenSizeChanged(screenHeight);
        // After a size change the view needs its new layout before the bitmap is set again, so a
        // one-shot layout listener does it.
        mAdjustRegionView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    private int getStatusBarHeight() {
        // In multi-window mode the status bar adds no offset, unless ScreenUtils marks the device
        // as special.
        if (getActivity().isInMultiWindowMode() && !ScreenUtils.isStatusBarSpecialDevice()) {
            return 0;
        }
        return ScreenUtils.getStatusBarHeight(getActivity());
    }

    private void updateTabsMargin() {
        // The margin changes only when there is a top inset. For example, a 100 px dimension with
        // an 80 px inset and an 80 px status bar keeps 100 px; in multi-window mode the status bar
        // term is 0, giving 20 px.
        int cutoutHeight = ScreenUtils.getRootWindowInsetTop(getAppCompatActivity());
        int statusBarHeight = getStatusBarHeight();
        if (cutoutHeight != 0) {
            int targetMarginTop = getResources()
                    .getDimensionPixelSize(R.dimen.doc_photo_idcard_tabs_margin_top) - cutoutHeight + statusBarHeight;
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) idCardTabView.getLayoutParams();
            layoutParams.topMargin = targetMarginTop;
            idCardTabView.setLayoutParams(layoutParams);
        }
    }

    private void updateRegionView(Bitmap bitmap, float[] points) {
        mAdjustRegionView.setBitmapAndPoints(bitmap, points);
    }
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Removing the listener first makes it run once per size change.
            mAdjustRegionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // The current view points are reused, so unsaved drags on the visible side survive the
            // new layout.
            if (idCardTabView.isPortrait()) {
                updateRegionView(mIdCardPhotoManager.getPortraitBitmapDelegate(), mAdjustRegionView.getPoints());
            } else {
                updateRegionView(mIdCardPhotoManager.getEmblemBitmapDelegate(), mAdjustRegionView.getPoints());
            }

        }
    };

    private void popSelf() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .remove(this)
                .commit();
        // Removing the fragment and popping its back stack entry closes it, and the presenter is
        // then shown again. setIdCardPresenter must have been called before this runs.
        fragmentManager.popBackStack();
        mIdCardFragInterface.show(getFragmentManager());
    }

    /**
     * Returns true when it has shown the discard dialog. Otherwise it shows the presenter and
     * returns false, so the activity's default back handling pops this fragment.
     */
    public boolean onBackPressed() {
        if (mModified) {
            showAlertDialog();
            return true;
        }
        mIdCardFragInterface.show(getFragmentManager());
        return false;
    }

    private IdCardTabView.TabSelectListener mTabSelectListener = new IdCardTabView.TabSelectListener() {
        @Override
        public void onSelect(boolean isPortrait) {
            if (isPortrait) {
                // Shows the stored points, which are captured only on finger up, so the switch
                // restores the last completed drag of that side.
                updateRegionView(mIdCardPhotoManager.getPortraitBitmapDelegate(),mPortraitPoints);
            } else {
                updateRegionView(mIdCardPhotoManager.getEmblemBitmapDelegate(),mEmblemPoints);
            }
        }
    };
    private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            popSelf();
            // The arrays are null only if the manager returned null; null arrays leave the
            // manager's points as they are.
            if (mPortraitPoints != null) {
                mIdCardPhotoManager.setPortraitPointsDelegate(mPortraitPoints);
            }
            if (mEmblemPoints != null) {
                mIdCardPhotoManager.setEmblemPointsDelegate(mEmblemPoints);
            }
            // The activity records an adjustment only when something changed; the preview is
            // refreshed either way, after the new points are written.
            if (mModified) {
                mViewInterface.adjustRegion();
            }
            mIdCardFragInterface.refreshPreview();
        }
    };

    private View.OnClickListener mDiscardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mModified) {
                showAlertDialog();
            } else {
                popSelf();
            }
        }
    };

    private void showAlertDialog() {
        AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder()
                .setMessage(R.string.doc_photo_idcard_alert_msg)
                .setPositiveButton(R.string.doc_photo_confirm)
                .setNegativeButton(R.string.doc_photo_cancel)
                .setCancellable(true)
                .build();
        dialogFragment.setCallbacks(new AlertDialogFragment.Callbacks() {
            @Override
            public void onDismiss(AlertDialogFragment fragment) {
            }

            @Override
            public void onCancel(AlertDialogFragment fragment) {
            }

            @Override
            public void onClick(AlertDialogFragment fragment, int id) {
                if (id == DialogInterface.BUTTON_POSITIVE) {
                    // Confirming discards the edits: popSelf runs without writing the working
                    // arrays back to the manager.
                    popSelf();
                } else if (id == DialogInterface.BUTTON_NEGATIVE) {
                    // Cancel just closes the dialog and leaves the edits in place.
                    fragment.dismissSafely();
                }
            }
        });
        dialogFragment.showAllowingStateLoss(getFragmentManager(), "alert");
    }

    public void setIdCardPresenter(IdCardFragInterface fragment) {
        mIdCardFragInterface = fragment;
    }

    @Override
    public void onInit(boolean valid) {
        updateValid(valid);
    }

    @Override
    public void onUpdate(boolean valid) {
        mModified = true;
        updateValid(valid);
    }

    private void updateValid(boolean valid) {
        if(idCardTabView.isPortrait()){
            mPortraitRegionValid = valid;
        }else{
            mEmblemRegionValid = valid;
        }
        // Example: an invalid emblem region disables save even while the portrait tab shows a
        // valid region.
        mSaveView.setEnabled(mPortraitRegionValid && mEmblemRegionValid);
    }

    private void updatePoints(){
        if(idCardTabView.isPortrait()){
            mPortraitPoints = mAdjustRegionView.getPoints();
        }else{
            mEmblemPoints = mAdjustRegionView.getPoints();
        }
    }

    @Override
    public void onFingerUp() {
        updatePoints();
    }

    /**
     * Called from the activity's onAttachFragment, which runs before onViewCreated, so the manager
     * and both point arrays are ready when the view is built.
     */
    @Override
    public void attachIdCardPhoto(IdCardPhotoManager idCardPhotoManager) {
        mIdCardPhotoManager = idCardPhotoManager;
        mPortraitPoints= mIdCardPhotoManager.getPortraitPointsDelegate();
        mEmblemPoints = mIdCardPhotoManager.getEmblemPointsDelegate();
    }
}
