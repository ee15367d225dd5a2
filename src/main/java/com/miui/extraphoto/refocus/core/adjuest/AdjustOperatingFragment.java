/*
 * Drives the static bokeh-adjust screen. It picks an AdjustProcessor from the photo's portrait
 * type, lets it fill a RefocusData, and binds an f-number slider whose selection, together with
 * tapped focus points, edits that data. Each edit posts a copy of the data to the display's render
 * handler under one token, dropping any pass still queued, then re-enables Save on the main
 * thread. Saving also runs on the render thread: it captures the preview effect, rescales the data
 * to full resolution, reprocesses the decoded original, writes it, and reports back on the main
 * thread.
 */
package com.miui.extraphoto.refocus.core.adjuest;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.extraphoto.R;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.storage.StorageHelper;
import com.miui.extraphoto.common.utils.BaseFileUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.common.utils.LinearMotorHelper;
import com.miui.extraphoto.common.utils.MathUtils;
import com.miui.extraphoto.common.utils.MediaStoreUtils;
import com.miui.extraphoto.refocus.DualPhotoOperatingFragment;
import com.miui.extraphoto.refocus.RefocusActivity;
import com.miui.extraphoto.refocus.core.adjuest.widget.ExtraSlideFNumberAdapter;
import com.miui.extraphoto.refocus.core.adjuest.widget.HorizontalFNumberSlideView;
import com.miui.extraphoto.refocus.core.adjuest.widget.SelectChangeListener;
import com.miui.extraphoto.refocus.manager.DualPhotoFileUtils;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.manager.DualPhotoMiMovieUtils;
import com.miui.extraphoto.refocus.manager.MeituDataManager;

import java.io.File;

public class AdjustOperatingFragment extends DualPhotoOperatingFragment {
    private static final String TAG = "AdjustOperatingFragment";

    private static final String TOKEN_REFOCUS = "refocus";

    private static final String SAVE_TYPE_IMAGE = "image";

    private HorizontalFNumberSlideView mHorizontalFNumberSlideView;
    private TextView mFNumberTextView;
    private ExtraSlideFNumberAdapter mFNumberAdapter;

    private AdjustProcessor mAdjustProcessor;
    /**
     * Live state, edited only on the main thread; render work always receives a copy made by the
     * copy constructor, so later slider or tap edits cannot change a pass that is already queued
     * or running.
     */
    private RefocusData mRefocusData = new RefocusData();

    /**
     * Stays true until the user taps a focus point or moves the slider, and isEmpty() reports it.
     */
    private boolean mIsEmpty = true;

    private boolean mFirstProcess = true;

    /**
     * Kept so onDestroy can remove a save that is still waiting in the render queue.
     */
    private SaveRunnable mSaveRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.refocus_fragment_adjust, container, false);
    }

    @Override
    public void notifyInitLoadUi() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mHorizontalFNumberSlideView = view.findViewById(R.id.seek_bar);
        mFNumberTextView = view.findViewById(R.id.f_number);
        // Any portrait type not listed here, including "soft-portrait", falls to the default
        // AdjustProcessorPortrait.
        switch (mPhotoInfoProvider.getPortraitType()) {
            case "megvii_portrait_google":
            case "megvii_portrait":
                mAdjustProcessor = new MegviiAdjustProcessor(mDualPhotoNativeContext, mPhotoInfoProvider);
                break;
            case "mi_portrait":
                mAdjustProcessor = new MiCameraAdjustProcessor(mDualPhotoNativeContext, mPhotoInfoProvider);
                break;
            case "soft-portrait-enc":
                mAdjustProcessor = new AdjustProcessorSoftEncrypted(mDualPhotoNativeContext, mPhotoInfoProvider);
                break;
            default:
                mAdjustProcessor = new AdjustProcessorPortrait(mDualPhotoNativeContext, mPhotoInfoProvider);
                break;

        }
        // Must run before the label and adapter below, which read the currentIndex and count it
        // fills in; it also marks the processor as having data, which onHiddenChanged checks.
        mAdjustProcessor.extractInitData(mRefocusData);
        mFNumberAdapter = new ExtraSlideFNumberAdapter(getActivity());
        mFNumberTextView.setText(mAdjustProcessor.getDisplayText(mRefocusData.currentIndex));
        // Adapter wiring is deferred through the slider's message queue; the default and the
        // current index both start at the initial index, and the change listener is attached last.
        mHorizontalFNumberSlideView.post(new Runnable() {
            @Override
            public void run() {
                mFNumberAdapter.setCount(mRefocusData.count);
                mFNumberAdapter.setDefaultIndex(mRefocusData.currentIndex);
                mFNumberAdapter.setCurrentIndex(mRefocusData.currentIndex);
                mFNumberAdapter.setEnable(true);
                mHorizontalFNumberSlideView.setDrawAdapter(mFNumberAdapter);
                mHorizontalFNumberSlideView.setJustifyEnabled(true);
                mHorizontalFNumberSlideView.setOnPositionSelectListener(mFNumberAdapter);
                mHorizontalFNumberSlideView.setSelection(mRefocusData.currentIndex);
                mFNumberAdapter.setSelectChangeListener(mSelectChangeListener);
            }
        });
        // When a native context exists, its current focus point overrides the focus the processor
        // filled in.
        if (mDualPhotoNativeContext != null) {
            mRefocusData.focusX = mDualPhotoNativeContext.getCurrentFocusPointX();
            mRefocusData.focusY = mDualPhotoNativeContext.getCurrentFocusPointY();
        }
        // If init loading has not finished yet, notifyInitLoadProcess starts the first pass later
        // instead.
        if (mViewInterface.isInitFinish()) {
            processRefocus();
        }
        // Save stays disabled until mAfterProcessRunnable runs after the first completed pass.
        if (getActivity() instanceof RefocusActivity) {
            ((RefocusActivity) getActivity()).setSaveButtonEnable(false);
        }
    }

    /**
     * Rounds the point and clamps each axis to 0..processWidth and 0..processHeight, upper bounds
     * included; e.g. (-3.4, 500.6) on a 400x300 process size becomes (0, 300), which is then
     * rendered and marks the edit.
     */
    public void setFocusPoint(float x, float y) {
        int maxX = mPhotoInfoProvider.getProcessWidth();
        int maxY = mPhotoInfoProvider.getProcessHeight();
        int dx = Math.round(x);
        int dy = Math.round(y);

        if (dx < 0) {
            dx = 0;
        }
        if (dx > maxX) {
            dx = maxX;
        }
        if (dy < 0) {
            dy = 0;
        }
        if (dy > maxY) {
            dy = maxY;
        }
        mRefocusData.focusX = dx;
        mRefocusData.focusY = dy;
        processRefocus();
        mIsEmpty = false;
    }

    @Override
    protected boolean isEmpty() {
        return mIsEmpty;
    }

    @Override
    protected void onSaveFromConfirmDialog() {
        onSave();
    }

    @Override
    public void notifyInitLoadProcess() {
        // Unlike onViewCreated, this dereferences the native context without a null check.
        mRefocusData.focusX = mDualPhotoNativeContext.getCurrentFocusPointX();
        mRefocusData.focusY = mDualPhotoNativeContext.getCurrentFocusPointY();
        processRefocus();
    }

    /**
     * Drops any pass still queued under TOKEN_REFOCUS, so only the latest state is rendered; an
     * uptime of 0 is already due, so the new pass runs as soon as the render looper reaches it.
     */
    private void processRefocus() {
        mDisplay.getRenderHandler().removeCallbacksAndMessages(TOKEN_REFOCUS);
        mDisplay.getRenderHandler().postAtTime(new RefocusRunnable(new RefocusData(mRefocusData)), TOKEN_REFOCUS, 0);
    }

    /**
     * Slider listener: gives a light haptic tick, stores the new index, refreshes the f-number
     * label, re-renders and marks the edit.
     */
    private SelectChangeListener mSelectChangeListener = new SelectChangeListener() {
        @Override
        public void onSelectChanged(int preIndex, int currentIndex) {
            LinearMotorHelper.performHapticFeedback(mHorizontalFNumberSlideView, LinearMotorHelper.HAPTIC_MESH_LIGHT);
            mRefocusData.currentIndex = currentIndex;
            mFNumberTextView.setText(mAdjustProcessor.getDisplayText(mRefocusData.currentIndex));
            processRefocus();
            mIsEmpty = false;
        }

        @Override
        public void onActionDown() {

        }

        @Override
        public void onActonUp() {

        }
    };

    private View.OnClickListener mExitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mViewInterface.onExit();
        }
    };

    private View.OnClickListener mSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSave();
        }
    };

    @Override
    public void onSave() {
        mViewInterface.onShowSaveLoading();
        // A copy is passed because SaveRunnable rescales its data in prepareForExport; the
        // fragment's preview-scale focus and scale stay intact for later passes.
        runOnRenderThread(mSaveRunnable = new SaveRunnable(new RefocusData(mRefocusData)));
    }

    @Override
    public void onExit() {
        mViewInterface.onExit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release is posted to the render thread, the same thread the processing calls run on,
        // rather than done here.
        runOnRenderThread(new DestroyRunnable(mAdjustProcessor));
        // Only a save that has not started yet can be removed; one already running continues.
        if (mSaveRunnable != null) {
            removeOnRenderThreadRunnable(mSaveRunnable);
        }
    }

    /**
     * Static and holding only the processor, so a queued release does not keep the fragment
     * reachable.
     */
    private static class DestroyRunnable implements Runnable {
        private final AdjustProcessor mAdjustProcessor;

        private DestroyRunnable(AdjustProcessor adjustProcessor) {
            this.mAdjustProcessor = adjustProcessor;
        }

        @Override
        public void run() {
            if (mAdjustProcessor != null) {
                mAdjustProcessor.release();
            }
        }
    }

    private class RefocusRunnable implements Runnable {
        final RefocusData mRefocusData;

        RefocusRunnable(RefocusData refocusData) {
            this.mRefocusData = refocusData;
        }

        @Override
        public void run() {
            // Renders into the native effect image, refreshes the display, then hands control back
            // to the main thread to enable Save.
            mAdjustProcessor.processRefocus(mDualPhotoNativeContext.getEffectImage(), mDualPhotoNativeContext.getOriginImage(), mRefocusData);
            refreshDisplay();
            runOnMainThread(mAfterProcessRunnable);
        }
    }


    private Runnable mAfterProcessRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() instanceof RefocusActivity) {
                ((RefocusActivity) getActivity()).setSaveButtonEnable(true);
            }
            if (mFirstProcess) {
                mFirstProcess = false;
            }
        }
    };

    private class SaveRunnable implements Runnable {
        final RefocusData mRefocusData;

        private SaveRunnable(RefocusData refocusData) {
            this.mRefocusData = refocusData;
        }

        @Override
        public void run() {
            // The output path is derived from the source path, and a matching image Uri is
            // registered alongside it for the Storage target.
            String savePath = DualPhotoFileUtils.getPath(getActivity(), mPhotoInfoProvider.getSourcePath(), 0);
            Uri saveUri = StorageHelper.appendImage(mPhotoInfoProvider.getSourcePath(), BaseFileUtils.getFileName(savePath));
            Storage saveStorage = new Storage(saveUri, new File(savePath));

            // Display refreshes are blocked because the native images are rebuilt at full size
            // further down.
            mDualPhotoNativeContext.setCanRefreshDisplay(false);
            // A process-size copy of the current preview effect, oriented, mirrored,
            // Meitu-processed and bordered like the saved image; it is handed to
            // SaveFinishRunnable at the end.
            Bitmap exportBitmap = Bitmap.createBitmap(mPhotoInfoProvider.getProcessWidth(),
                    mPhotoInfoProvider.getProcessHeight(), Bitmap.Config.ARGB_8888);
            DualPhotoJni.configBitmapByNativeImage(exportBitmap, mDualPhotoNativeContext.getEffectImage().pointer);
            exportBitmap = ImageUtils.generateBitmapWithOrientation(exportBitmap, mPhotoInfoProvider.getDepthDataOrientation());
            if (mPhotoInfoProvider.isMirror()) {
                exportBitmap = ImageUtils.generateMirrorBitmap(exportBitmap);
            }

            MeituDataManager meituDataManager = mPhotoInfoProvider.getMeituDataManager();
            if (meituDataManager.shouldProcessImage()) {
                meituDataManager.processImage(exportBitmap, true);
            }
            if (mPhotoInfoProvider.isMiMovie()) {
                DualPhotoMiMovieUtils.fillBlackBorderForBitmap(exportBitmap);
            }

            // Must come before processRefocusOnSave: it rescales focus and blur scale from preview
            // to original resolution on this copy of the data.
            mAdjustProcessor.prepareForExport(mRefocusData);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bitmap must be mutable because the full-size native result is written back into
            // it by configBitmapByNativeImage below.
            options.inMutable = true;

            Bitmap originBitmap = mPhotoInfoProvider.decodeOriginBitmap(options);
            mDualPhotoNativeContext.generateNativeImage(originBitmap, mPhotoInfoProvider);
            mAdjustProcessor.processRefocusOnSave(mDualPhotoNativeContext.getEffectImage(), mDualPhotoNativeContext.getOriginImage(), mRefocusData);

            DualPhotoJni.configBitmapByNativeImage(originBitmap, mDualPhotoNativeContext.getEffectImage().pointer);
            // Rotates by the depth-data degree minus the photo degree, normalized into 0..359;
            // e.g. 90 - 270 = -180 gives 180.
            originBitmap = ImageUtils.generateBitmapWithDegree(originBitmap,
                    MathUtils.positiveModule(mPhotoInfoProvider.getDepthDataDegree() - mPhotoInfoProvider.getDegree(), 360));
            boolean processByMeitu = false;
            // On the Meitu path the photo orientation is applied first, and processByMeitu tells
            // writeBitmap the image was already processed.
            if (meituDataManager.shouldProcessImage()) {
                originBitmap = ImageUtils.generateBitmapWithOrientation(originBitmap, mPhotoInfoProvider.getOrientation());
                meituDataManager.processImage(originBitmap, false);
                processByMeitu = true;
            }
            if (mPhotoInfoProvider.isMiMovie()) {
                DualPhotoMiMovieUtils.fillBlackBorderForBitmap(originBitmap);
            }
            // If the fragment detached during the long render, nothing is written and no finish
            // callback is posted.
            if (isDetached() || getContext() == null) {
                return;
            }
            DualPhotoFileUtils.writeBitmap(saveStorage, originBitmap, mPhotoInfoProvider, getResources(), processByMeitu);
            MediaStoreUtils.upsert(getActivity().getApplicationContext(), savePath);
            runOnMainThread(new SaveFinishRunnable(mViewInterface,
                    exportBitmap,
                    savePath,
                    false,
                    SAVE_TYPE_IMAGE,
                    mAdjustProcessor.generateStaticString(mRefocusData)));
        }
    }

    /**
     * Snapshot of one render request: the focus point in pixels of the image being processed, the
     * slider index and level count, and a multiplier applied to the blur level.
     */
    static class RefocusData {
        int focusX;
        int focusY;
        int count;
        int currentIndex;
        float scale;

        RefocusData() {

        }

        RefocusData(RefocusData refocusData) {
            this.focusX = refocusData.focusX;
            this.focusY = refocusData.focusY;
            this.count = refocusData.count;
            this.currentIndex = refocusData.currentIndex;
            this.scale = refocusData.scale;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Re-renders when the screen is shown again, but only after the processor has extracted
        // its initial data.
        if (!hidden) {
            if (mAdjustProcessor.isHasData()) {
                processRefocus();
            }
        }
    }
}
