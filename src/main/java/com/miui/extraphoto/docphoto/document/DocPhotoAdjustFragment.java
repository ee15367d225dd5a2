/*
 * Shows a screen where the user moves the points of a document region over the raw bitmap, then
 * saves or discards them. The bitmap and starting points come from the attached DocPhotoManager,
 * so attachDocPhoto must run before onViewCreated. On save, the root view slides off to the right.
 * Only when that slide ends is the fragment removed, the edited points stored back in the manager,
 * and the menu asked to refresh its preview. The region view's onInit and onUpdate callbacks
 * enable or disable the save button.
 */
package com.miui.extraphoto.docphoto.document;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.miui.extraphoto.R;
import com.miui.extraphoto.common.utils.anim.FolmeUtil;
import com.miui.extraphoto.docphoto.BaseFragment;
import com.miui.extraphoto.docphoto.iactivity.ActivityInterface;
import com.miui.extraphoto.docphoto.ifragment.DocPhotoAdjustFragInterface;
import com.miui.extraphoto.docphoto.ifragment.DocPhotoMenuFragInterface;
import com.miui.extraphoto.docphoto.manager.DocPhotoManager;
import com.miui.extraphoto.docphoto.widget.AdjustRegionView;

public class DocPhotoAdjustFragment extends BaseFragment<ActivityInterface> implements DocPhotoAdjustFragInterface, AdjustRegionView.OnPointsUpdateListener {
    private static final String TAG = "DocPhotoAdjustFragment";

    protected ImageView mSaveView;
    protected ImageView mDiscardView;
    protected AdjustRegionView mAdjustRegionView;

    private View mRootView;

    private DocPhotoMenuFragInterface mDocPhotoMenuFragInterface;
    private DocPhotoManager mDocPhotoManager;

    private ObjectAnimator mExitAnimator;

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.doc_photo_fragment_adjust, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSaveView = view.findViewById(R.id.save);
        mDiscardView = view.findViewById(R.id.discard);
        FolmeUtil.setOKDiscardAnim(mSaveView);
        FolmeUtil.setOKDiscardAnim(mDiscardView);
        mAdjustRegionView = view.findViewById(R.id.adjust_region);

        TextView titleView = view.findViewById(R.id.title);
        titleView.setText(R.string.doc_photo_adjust_section_title);

        mSaveView.setOnClickListener(mSaveClickListener);
        mDiscardView.setOnClickListener(mDiscardClickListener);

        // This needs mDocPhotoManager already attached, or it throws a NullPointerException.
        mAdjustRegionView.setBitmapAndPoints(mDocPhotoManager.getRawBitmapDelegate(), mDocPhotoManager.getPointsDelegate());
        mAdjustRegionView.setOnPointsUpdateListener(this);
    }

    private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            animateExit(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The screen is removed first, and the points are stored before
                    // refreshPreview, so the preview is rebuilt from the edited region.
                    popSelfImm();
                    mDocPhotoManager.setPointsDelegate(mAdjustRegionView.getPoints());
                    mDocPhotoMenuFragInterface.refreshPreview();
                }
            });
        }
    };

    private View.OnClickListener mDiscardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Discard leaves at once, without the slide, and never writes the points, so the edits
            // are dropped.
            popSelf();
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reading the current points before resetting the bitmap keeps edits in progress through
        // the configuration change instead of reverting to the manager's points.
        float[] points = mAdjustRegionView.getPoints();
        mAdjustRegionView.setBitmapAndPoints(mDocPhotoManager.getRawBitmapDelegate(), points);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are removed before end(), because end() would otherwise fire onAnimationEnd
        // and run the save path after the view is destroyed.
        if (mExitAnimator != null && mExitAnimator.isStarted()) {
            mExitAnimator.removeAllListeners();
            mExitAnimator.end();
        }
    }

    private void animateExit(Animator.AnimatorListener listener) {
        // With no root view the listener is never called, so save does nothing.
        if (mRootView == null) {
            return;
        }
        // Animates X to the view's own width, which moves it fully past the right edge, over the
        // animator's default duration.
        mExitAnimator = ObjectAnimator.ofFloat(mRootView, View.X, mRootView.getWidth());
        mExitAnimator.addListener(listener);
        mExitAnimator.start();
    }

    /**
     * Pops the top back stack entry asynchronously.
     */
    private void popSelf() {
        getFragmentManager().popBackStack();
    }

    /**
     * The removal is committed normally and then popBackStackImmediate runs pending work, so the
     * screen is gone before the caller continues.
     */
    private void popSelfImm() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().remove(this).commit();
        fragmentManager.popBackStackImmediate();
    }

    @Override
    public void attachDocPhotoMenuPresenter(DocPhotoMenuFragInterface docPhotoMenuFragInterface) {
        mDocPhotoMenuFragInterface = docPhotoMenuFragInterface;
    }

    @Override
    public void attachDocPhoto(DocPhotoManager recognitionManager) {
        mDocPhotoManager = recognitionManager;
    }

    /**
     * Save stays enabled only while the region view reports success.
     */
    @Override
    public void onInit(boolean success) {
        mSaveView.setEnabled(success);
    }

    /**
     * Applies the same rule as onInit to later point updates.
     */
    @Override
    public void onUpdate(boolean success) {
        mSaveView.setEnabled(success);
    }

    /**
     * Nothing happens on finger up; only onInit and onUpdate decide whether save is enabled.
     */
    @Override
    public void onFingerUp() {
    }
}
