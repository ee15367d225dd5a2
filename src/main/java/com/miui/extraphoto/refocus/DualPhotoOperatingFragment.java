/*
 * Base fragment for an effect's operating menu. Its collaborators (photo info, coordinates, native
 * context, display and the paired gesture fragment) are injected through attach methods. The
 * attached context becomes the ViewInterface when it implements that interface. Work is posted
 * either to the display's render handler or to a main Handler created in onAttach, so those
 * helpers need attachDisplay or onAttach first. When isEmpty is false, a back press opens a
 * discard dialog: its positive button saves through the subclass, and any other button exits.
 */
package com.miui.extraphoto.refocus;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.miui.extraphoto.R;
import com.miui.extraphoto.common.widget.AlertDialogFragment;
import com.miui.extraphoto.common.widget.recyclerview.CenterSmoothScrollerController;
import com.miui.extraphoto.common.widget.recyclerview.ScrollLinearLayoutManager;
import com.miui.extraphoto.common.widget.recyclerview.SimpleRecyclerViewMiuix;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;

public abstract class DualPhotoOperatingFragment<T extends DualPhotoGestureFragment> extends Fragment implements MetaDataProviderAttachable {
    protected PhotoInfoProvider mPhotoInfoProvider;
    protected CoordinateProvider mCoordinateProvider;
    protected DualPhotoNativeContext mDualPhotoNativeContext;
    protected IDisplay mDisplay;
    protected T mGestureFragment;
    protected ViewInterface mViewInterface;

    private Handler mMainHandler;

    /**
     * Posted once saving finishes, to hand the preview, output path, video flag and statistics
     * values to the view. If its captured ViewInterface is null, it does nothing.
     */
    protected static class SaveFinishRunnable implements Runnable {
        private final Bitmap mPreviewBitmap;
        private final String mPath;
        private final String mStatisticSaveType;
        private final String mStatisticSaveValue;
        private final boolean mIsVideo;

        private final ViewInterface mViewInterface;

        public SaveFinishRunnable(ViewInterface viewInterface, Bitmap previewBitmap, String path, boolean isVideo, String statisticSaveType, String statisticSaveValue) {
            mPreviewBitmap = previewBitmap;
            mPath = path;
            mStatisticSaveType = statisticSaveType;
            mStatisticSaveValue = statisticSaveValue;
            mViewInterface = viewInterface;
            mIsVideo = isVideo;
        }

        @Override
        public void run() {
            if (mViewInterface != null)
                mViewInterface.onSaveEnd(mPreviewBitmap, mPath, mIsVideo, mStatisticSaveType, mStatisticSaveValue);
        }
    }

    public DualPhotoOperatingFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // new Handler() binds to the calling thread's looper, and onAttach runs on the main
        // thread, so runOnMainThread posts land there.
        mMainHandler = new Handler();
        if (context instanceof ViewInterface) {
            mViewInterface = (ViewInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is cleared on detach, a SaveFinishRunnable built afterwards gets null and
        // skips its callback.
        mViewInterface = null;
    }

    @Override
    public void attachPhotoInfoProvider(PhotoInfoProvider photoInfoProvider) {
        mPhotoInfoProvider = photoInfoProvider;
    }

    @Override
    public void attachCoordinateProvider(CoordinateProvider coordinateProvider) {
        mCoordinateProvider = coordinateProvider;
    }

    @Override
    public void attachDualPhotoNativeContext(DualPhotoNativeContext nativeContext) {
        mDualPhotoNativeContext = nativeContext;
    }

    @Override
    public void attachDisplay(IDisplay display) {
        mDisplay = display;
    }

    public void attachGestureFragment(DualPhotoGestureFragment gestureFragment) {
        // The cast to T is unchecked, so a gesture fragment of another subtype is not rejected
        // here.
        mGestureFragment = (T) gestureFragment;
    }

    protected void setSmothScrollToCenterLinearLayoutManager(SimpleRecyclerViewMiuix recyclerView) {
        // 0: horizontal orientation
        ScrollLinearLayoutManager scrollLinearLayoutManager = new ScrollLinearLayoutManager(
                getActivity(), 0, false);
        scrollLinearLayoutManager.setSmoothScroller(new CenterSmoothScrollerController(getActivity()));
        recyclerView.setLayoutManager(scrollLinearLayoutManager);
    }

    protected void smoothScrollToCenter(SimpleRecyclerViewMiuix recyclerView, int pos) {
        // The spring effect is turned off before the smooth scroll and is not re-enabled here.
        recyclerView.setSpringEnabled(false);
        recyclerView.smoothScrollToPosition(pos);
    }

    protected void runOnRenderThread(Runnable runnable) {
        // Requires attachDisplay; the runnable runs on the display's render handler.
        mDisplay.getRenderHandler().post(runnable);

    }

    protected void removeOnRenderThreadRunnable(Runnable runnable) {
        mDisplay.getRenderHandler().removeCallbacks(runnable);

    }

    protected void removeRunnable(Runnable runnable) {
        // Only removes callbacks posted to the main handler, not to the render handler.
        mMainHandler.removeCallbacks(runnable);
    }

    protected void runOnMainThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }

    protected void runOnMainThreadDelayed(Runnable runnable, long delay) {
        mMainHandler.postDelayed(runnable, delay);
    }

    protected void refreshDisplay() {
        // Native-context data is pushed into the display first, so the following refresh renders
        // current values.
        mDualPhotoNativeContext.configDisplayData(mDisplay);
        mDisplay.refreshDataAndRender();
    }

    /**
     * Returns true when the press is consumed by showing the dialog. It returns false, leaving
     * back to the host, when isEmpty reports no changes.
     */
    public boolean onBackPressed() {
        if (!isEmpty()) {
            showConfirmDialog();
            return true;
        }
        return false;
    }

    /**
     * This hook and the next three are empty in the base; subclasses override them as needed.
     */
    public void notifyInitLoadProcess() {

    }

    public void notifyInitLoadUi() {

    }

    public void onSave() {

    }

    protected abstract boolean isEmpty();

    public void onExit() {

    }

    private void showConfirmDialog() {
        AlertDialogFragment dialogFragment = new AlertDialogFragment.Builder()
                .setMessage(R.string.refocus_discard_confirm_message)
                .setPositiveButton(R.string.refocus_discard_positive_btn)
                .setNegativeButton(R.string.refocus_discard_negative_btn)
                .setCancellable(true)
                .build();
        // Dismiss and cancel do nothing, so cancelling the dialog leaves the user on this screen.
        dialogFragment.setCallbacks(new AlertDialogFragment.Callbacks() {
            @Override
            public void onDismiss(AlertDialogFragment dialog) {
            }

            @Override
            public void onCancel(AlertDialogFragment dialog) {
            }

            @Override
            public void onClick(AlertDialogFragment dialog, int which) {
                // Any button other than positive exits through the host without saving.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onSaveFromConfirmDialog();
                } else {
                    mViewInterface.onExit();
                }
            }
        });

        // showAllowingStateLoss lets the dialog show even after the host's state was saved.
        dialogFragment.showAllowingStateLoss(getFragmentManager(), "dialog_confirm");
    }

    /**
     * The subclass saves its current result when the user confirms in the dialog.
     */
    protected abstract void onSaveFromConfirmDialog();
}
