/*
 * Loads a photo, runs document extraction through DocPhotoManager, and shows the result in a
 * gesture preview with menu, crop, handwriting and guide fragments on top, then exports it or
 * exits. Setup starts in onCreate and continues in onCheckPermissionSucceed, which starts the
 * asynchronous parse; the extraction callbacks onExtractBase and onExtractFinish then come back
 * here. A StartEndLinker is chosen by media type and decides how entry and exit look: a correction
 * animation with a gallery handshake after export, or a window transition gated on both transition
 * end and extraction end. The linkers and activity share mExtractEnd, mExtractSuccess,
 * mProgressDialogAnchorView and mIsProcessing, which blocks all touches while set.
 */
package com.miui.extraphoto.docphoto.document;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Transition;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.miui.extraphoto.common.BaseActivity;
import com.miui.extraphoto.common.EditorToast;
import com.miui.extraphoto.common.compat.ActivityCompat;
import com.miui.extraphoto.common.compat.SystemUiUtil;
import com.miui.extraphoto.common.compat.WindowCompat;
import com.miui.extraphoto.common.permission.PermissionCheckHelper;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.transition.SimpleTransitionListener;
import com.miui.extraphoto.common.transition.TransitionManager;
import com.miui.extraphoto.common.transition.TransitionPatching;
import com.miui.extraphoto.common.utils.ReceiverUtils;
import com.miui.extraphoto.common.utils.SettingUtils;
import com.miui.extraphoto.common.utils.SpecialTypeMediaUtil;
import com.miui.extraphoto.common.utils.ToastUtils;
import com.miui.extraphoto.common.widget.AlertDialogFragment;
import com.miui.extraphoto.common.widget.AnimateBitmapGestureView;
import com.miui.extraphoto.common.widget.LoadingDialog;
import com.miui.extraphoto.docphoto.DocPhotoTrackingUtil;
import com.miui.extraphoto.docphoto.ExportFragment;
import com.miui.extraphoto.docphoto.ExportTask;
import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.ScreenBroadcastReceiver;
import com.miui.extraphoto.docphoto.iactivity.DocPhotoActivityInterface;
import com.miui.extraphoto.docphoto.manager.DocPhotoManager;
import com.miui.extraphoto.docphoto.manager.DocProcessor;
import com.miui.extraphoto.docphoto.manager.PhotoManager;
import com.miui.extraphoto.docphoto.widget.DocCorrectionView;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcessJNI;

import java.io.File;

/**
 * Serves as the fragments' host interface and receives the permission, extraction and export
 * callbacks; stage-specific behaviour is forwarded to mStartEndLinker.
 */
public class DocPhotoActivity extends BaseActivity implements DocPhotoActivityInterface, PermissionCheckHelper.PermissionCheckCallback, PhotoManager.ExtractCallback, ExportTask.ExportCallback {

    private static final String TAG = "DocPhotoActivity";

    private AnimateBitmapGestureView mPreviewView;
    /**
     * Lets initOriginBitmap set the comparison origin only once; only updateOrigin replaces it
     * afterwards.
     */
    private boolean mOriginPreviewSet = false;

    private DocCorrectionView mDocCorrectionView;
    private ImageView mTransitionView;
    /**
     * Result of requesting FEATURE_ACTIVITY_TRANSITIONS, handed to the linker's configTransition
     * later.
     */
    private boolean mFeatureTransition = false;
    private DocPhotoManager mDocPhotoManager;
    private DocPhotoCropFragment mDocPhotoCropFragment;
    private DocPhotoHandwirteFragment mDocPhotoHandwriteFragment;
    private DocPhotoMenuFragment mDocPhotoMenuFragment;
    private ExportFragment mSaveDialog;
    private LoadingDialog mProgressDialog;
    private View mProgressDialogAnchorView;
    private View mPreviewContainerView;
    private View mMenuView;
    private TextView mTitleView;
    private DocProcessor mDocProcessor;
    private EditorToast mEditorToast;
    /**
     * True from showProcessLoading until dismissProcessLoading; while set, dispatchTouchEvent
     * drops every touch event.
     */
    private boolean mIsProcessing;
    private ScreenBroadcastReceiver mScreenReceiver;
    /**
     * Null until onCheckPermissionSucceed runs; finishAfterTransition, onExtractBase,
     * onExtractFinish and onExport call it without a null check, so they expect permission setup
     * to have completed.
     */
    private StartEndLinker mStartEndLinker;

    /**
     * Kept because configTransition runs only after the permission check, and it uses whether this
     * bundle was non-null.
     */
    private Bundle mSavedInstanceState;
    private boolean mIsDocPhoto;
    private long mEnterTime;
    private ImageView mGuideView;
    /**
     * Set by onExtractFinish; the document linker reads mExtractEnd to wait until both extraction
     * and the enter transition have ended.
     */
    private boolean mExtractEnd;
    private boolean mExtractSuccess;

    private View.OnClickListener mGuideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The "guide" tag lookup stops a second guide being stacked on repeated clicks.
            if (getSupportFragmentManager().findFragmentByTag("guide") != null) {
                return;
            }
            Fragment guideFragment = new DocPhotoGuideFragment();
            if (guideFragment.isAdded()) {
                return;
            }

            dismissToast();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Custom fragment animations are skipped when the global animation setting is off.
            if (!SettingUtils.isRemoveGlobalAnimate(getApplicationContext())) {
                transaction.setCustomAnimations(R.animator.frag_enter, R.animator.frag_exit, R.animator.frag_pop_enter, R.animator.frag_pop_exit);
            }
            // Added to the back stack, so onBackPressed's popBackStackImmediate closes the guide
            // before anything else.
            transaction.add(R.id.preview_container, guideFragment, "guide").addToBackStack("DocPhotoActivity").commit();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window changes come before setContentView; requestFeature in particular has to be called
        // before content is set.
        WindowCompat.setCutoutModeShortEdges(getWindow());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        mSavedInstanceState = savedInstanceState;

        mFeatureTransition = getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

        // Launched over the lock screen: show on top of it and register a screen-off receiver,
        // which onDestroy unregisters and releases.
        if (getIntent().getBooleanExtra("StartActivityWhenLocked", false)) {
            mScreenReceiver = new ScreenBroadcastReceiver(this);
            WindowCompat.setShowWhenLocked(this, true);
            ReceiverUtils.registerReceiver(this, mScreenReceiver, 2, Intent.ACTION_SCREEN_OFF);
        }

        // Passing null keeps the framework from restoring fragments of an earlier instance; the
        // real bundle is still held in mSavedInstanceState.
        super.onCreate(null);
        setContentView(R.layout.doc_photo_activity_doc_photo);
        initView();
        // Setup continues in onCheckPermissionSucceed once the permission check succeeds.
        checkPermission();
    }

    private void initView() {
        mPreviewView = (AnimateBitmapGestureView) findViewById(R.id.preview_view);
        mTransitionView = (ImageView) findViewById(R.id.transition_view);
        mMenuView = findViewById(R.id.menu_container);
        mPreviewContainerView = findViewById(R.id.preview_container);
        mDocCorrectionView = (DocCorrectionView) findViewById(R.id.raw_anim_image);
        mTitleView = (TextView) findViewById(R.id.title);
        mTitleView.setText(R.string.doc_photo_doc_photo_title);
        mGuideView = (ImageView) findViewById(R.id.guide_icon);
        // The guide icon and title click are offered only when DocumentProcessJNI reports support;
        // detachCrop and detachHandwrite apply the same condition again.
        if (DocumentProcessJNI.isSupportMoer()) {
            mGuideView.setVisibility(View.VISIBLE);
            findViewById(R.id.title_zone).setOnClickListener(mGuideClickListener);
        }
        mDocProcessor = new DocProcessor(getApplicationContext());
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        mProgressDialog = new LoadingDialog(this);
        mSaveDialog = new ExportFragment();
        mEditorToast = new EditorToast(this);
        // Any preview animation start closes the crop fragment through detachCrop.
        mPreviewView.setAnimateListener(new AnimateBitmapGestureView.AnimateListener() {
            @Override
            public void onBegin() {
                detachCrop();
            }
        });
    }

    @Override
    public void onAttachedToWindow() {
        // Content is extended under the status bar only on notched screens.
        if (WindowCompat.isNotch(this)) {
            SystemUiUtil.extendToStatusBar(getWindow().getDecorView());
        }
    }

    @Override
    protected void onDestroy() {
        // Each teardown step is null-checked because onCheckPermissionSucceed may have finished
        // early, leaving the linker, manager and receiver unset.
        super.onDestroy();
        dismissSaveLoading();
        dismissProcessLoading();
        if (mTransitionView != null) {
            mTransitionView.animate().cancel();
            mTransitionView.clearAnimation();
            mTransitionView.setImageDrawable(null);
        }
        if (mScreenReceiver != null) {
            ReceiverUtils.safeUnregisterReceiver(this, mScreenReceiver);
            mScreenReceiver.release();
        }
        if (mStartEndLinker != null) {
            mStartEndLinker.onDestroy();
        }
        if (mDocPhotoManager != null) {
            mDocPhotoManager.release();
        }
        if (mDocProcessor != null) {
            mDocProcessor.release();
        }
        if (mEditorToast != null) {
            mEditorToast.dismiss();
        }
    }

    @Override
    protected void onScreenSizeChanged() {
        super.onScreenSizeChanged();
        // The anchor's post defers the dialog move until after the size change, and is skipped
        // when no anchor has been set.
        if (mProgressDialogAnchorView != null) {
            mProgressDialogAnchorView.post(() -> {
                mProgressDialog.updateLocation(mProgressDialogAnchorView);
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mStartEndLinker != null) {
            mStartEndLinker.onPause();
        }
    }

    @Override
    public void onCheckPermissionSucceed(boolean isAppropriateFile) {
        super.onCheckPermissionSucceed(isAppropriateFile);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        Storage storage = Storage.fromIntent(intent);
        if (storage == null) {
            Log.e(TAG, "source is null");
            finish();
            return;
        }
        mIsDocPhoto = SpecialTypeMediaUtil.isDocPhoto(storage);
        mStartEndLinker = !mIsDocPhoto ? new PhotoStartEndLinker() : new DocPhotoStartEndLinker();
        mStartEndLinker.configTransition(mSavedInstanceState, mFeatureTransition, isAppropriateFile);
        // Null is passed; neither linker reads this parameter.
        mStartEndLinker.afterSetContentView(null);
        mDocPhotoManager = new DocPhotoManager(storage, mIsDocPhoto, false, mDocProcessor);

        // Start time for the durations reported by trackSave and trackCancel.
        mEnterTime = System.currentTimeMillis();
        DocPhotoTrackingUtil.Companion.trackEnter(mIsDocPhoto);
        mDocPhotoManager.setExtractCallback(this);
        mDocPhotoManager.parsePhotoAsync();
        mSaveDialog.setPhotoManager(mDocPhotoManager);
        mStartEndLinker.onCheckPermissionSucceed();
    }

    @Override
    public void onExtractBase() {
        mDocPhotoMenuFragment = new DocPhotoMenuFragment();
        Bundle arguent = new Bundle();
        arguent.putSerializable("menuFragment:selection", mDocPhotoManager.getEnhanceType());
        mDocPhotoMenuFragment.setArguments(arguent);
        getSupportFragmentManager().beginTransaction().add(R.id.menu_container, mDocPhotoMenuFragment).commitAllowingStateLoss();
        mStartEndLinker.onExtractBase();
    }

    /**
     * A null file leaves the result untouched; otherwise the caller gets RESULT_OK with a file
     * Uri, JPEG type and the editor-type extra.
     */
    private void setResult(File file) {
        if (file == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setDataAndType(Uri.fromFile(file), "image/jpeg");
        intent.putExtra("extra_photo_edit_type","extra_photo_editor_type_doc_photo");
        setResult(RESULT_OK, intent);
    }

    @Override
    public void finishAfterTransition() {
        // With no transition configured, finishes immediately instead of playing an exit
        // transition.
        if (mStartEndLinker.hasTransition()) {
            super.finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    public void onExtractFinish(boolean result) {
        mExtractEnd = true;
        mExtractSuccess = result;
        mStartEndLinker.onExtractFinish();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof DocPhotoHandwirteFragment) {
            ((DocPhotoHandwirteFragment) fragment).attachDocPhotoMenuPresenter(mDocPhotoMenuFragment);
            ((DocPhotoHandwirteFragment) fragment).attachDocPhoto(mDocPhotoManager);
        }
        if (fragment instanceof DocPhotoCropFragment) {
            ((DocPhotoCropFragment) fragment).attachDocPhotoMenuPresenter(mDocPhotoMenuFragment);
            ((DocPhotoCropFragment) fragment).attachDocPhoto(mDocPhotoManager);
        }
    }

    @Override
    public void attachCrop() {
        // Ignored while the menu is rendering. The crop fragment goes into render_zone, and while
        // it is shown the title changes and the guide is disabled.
        if (mDocPhotoMenuFragment != null && mDocPhotoMenuFragment.isRendering()) {
            return;
        }
        if (mDocPhotoCropFragment == null) {
            mDocPhotoCropFragment = new DocPhotoCropFragment();
        }
        if (!mDocPhotoCropFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.render_zone, mDocPhotoCropFragment).commitAllowingStateLoss();
            mTitleView.setText(R.string.doc_photo_adjust_section_title);
            mGuideView.setVisibility(View.INVISIBLE);
            findViewById(R.id.title_zone).setOnClickListener(null);
        }
    }

    @Override
    public void attachHandwrite() {
        // Same gating as attachCrop; the handwrite fragment instance is reused across attaches.
        if (mDocPhotoMenuFragment != null && mDocPhotoMenuFragment.isRendering()) {
            return;
        }
        if (mDocPhotoHandwriteFragment == null) {
            mDocPhotoHandwriteFragment = new DocPhotoHandwirteFragment();
        }
        if (!mDocPhotoHandwriteFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.render_zone, mDocPhotoHandwriteFragment).commitAllowingStateLoss();
            mTitleView.setText(R.string.doc_photo_enhance_handmode_remove);
            mGuideView.setVisibility(View.INVISIBLE);
            findViewById(R.id.title_zone).setOnClickListener(null);
        }
    }

    @Override
    public void detachCrop() {
        // The crop reference is cleared, so the next attachCrop creates a new fragment;
        // detachHandwrite keeps its instance for reuse.
        if (mDocPhotoCropFragment != null && mDocPhotoCropFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(mDocPhotoCropFragment).commitAllowingStateLoss();
            mDocPhotoCropFragment = null;
            mTitleView.setText(R.string.doc_photo_doc_photo_title);
            if (DocumentProcessJNI.isSupportMoer()) {
                mGuideView.setVisibility(View.VISIBLE);
                findViewById(R.id.title_zone).setOnClickListener(mGuideClickListener);
            }
        }
    }

    @Override
    public void detachHandwrite() {
        if (mDocPhotoHandwriteFragment != null && mDocPhotoHandwriteFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(mDocPhotoHandwriteFragment).commitAllowingStateLoss();
            mTitleView.setText(R.string.doc_photo_doc_photo_title);
            if (DocumentProcessJNI.isSupportMoer()) {
                mGuideView.setVisibility(View.VISIBLE);
                findViewById(R.id.title_zone).setOnClickListener(mGuideClickListener);
            }
        }
    }

    @Override
    public DocPhotoCropFragment getCropFragment() {
        if (mDocPhotoCropFragment != null && mDocPhotoCropFragment.isAdded()) {
            return mDocPhotoCropFragment;
        }
        return null;
    }

    @Override
    public DocPhotoHandwirteFragment getHandwriteFragment() {
        // Returns the handwrite fragment only while it is added, otherwise null.
        if (mDocPhotoHandwriteFragment != null && mDocPhotoHandwriteFragment.isAdded()) {
            return mDocPhotoHandwriteFragment;
        }
        return null;
    }


    @Override
    public void onBackPressed() {
        // A back-stack entry (the guide) is popped first and consumes the press.
        if (this.getSupportFragmentManager().popBackStackImmediate()) {
            return;
        }

        // && binds tighter than ||, so this reads as: crop added, or handwrite added with a menu
        // fragment present. Either case is routed to the menu's onBack; anything else goes to
        // cancel.
        if (mDocPhotoCropFragment != null && mDocPhotoCropFragment.isAdded() || mDocPhotoHandwriteFragment != null && mDocPhotoHandwriteFragment.isAdded() && mDocPhotoMenuFragment != null) {
            mDocPhotoMenuFragment.onBack();
        } else {
            cancel();
        }
    }

    private void initOriginBitmap(Bitmap bitmap) {
        // Only the first bitmap becomes the origin; later calls are ignored.
        if (!mOriginPreviewSet) {
            mPreviewView.setOriginBitmap(bitmap);
            mOriginPreviewSet = true;
        }
    }

    @Override
    public void scaleInImage() {
        mPreviewView.scaleIn();
    }

    @Override
    public void updateOrigin() {
        // Unlike initOriginBitmap, always replaces the origin, here with the manager's current
        // crop preview.
        mPreviewView.setOriginBitmap(mDocPhotoManager.getCurrentCropPreview());
    }

    private void setPreviewBitmap(Bitmap bitmap) {
        mPreviewView.setImageBitmap(bitmap);
    }

    public void showSaveLoading() {
        // Shown only if not already added; the callback wiring routes export results to onExport
        // and onCancelExport.
        if (mSaveDialog != null && !mSaveDialog.isAdded()) {
            mSaveDialog.setExportCallback(this);
            mSaveDialog.showAllowingStateLoss(getSupportFragmentManager(), "saveDialog");
        }
    }

    public void dismissSaveLoading() {
        // mSaveDialog is nulled after dismissal, so later showSaveLoading calls do nothing, and
        // the gallery timeout and receiver in PhotoStartEndLinker no longer finish the activity.
        if (mSaveDialog != null && mSaveDialog.isAdded()) {
            mSaveDialog.dismissSafely();
            mSaveDialog.setExportCallback(null);
            mSaveDialog = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false drops the event for the whole window, fragments included, while
        // processing.
        if (mIsProcessing) {
            return false;
        }

        // A down event closes the hand bubble toast but is still dispatched normally.
        if (mDocPhotoMenuFragment != null && mDocPhotoMenuFragment.isHandBubbleToastShowing() && event.getAction() == MotionEvent.ACTION_DOWN) {
            mDocPhotoMenuFragment.dismissHandBubbleToast();
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void showProcessLoading() {
        // Without an anchor view nothing is shown and mIsProcessing stays false, so touches remain
        // enabled. The linkers set the anchor: the correction view or preview for ordinary photos,
        // the preview for documents.
        if (mProgressDialog != null && mProgressDialogAnchorView != null) {
            mIsProcessing = true;
            mProgressDialog.showDelayed(mProgressDialogAnchorView);
        }
    }

    @Override
    public void dismissProcessLoading() {
        // Clears the touch block even if the dialog was never shown.
        if (mProgressDialog != null) {
            mIsProcessing = false;
            mProgressDialog.dismiss();
        }
    }


    @Override
    public void showOrigin(boolean show) {
        mPreviewView.drawOrigin(show);
    }

    @Override
    public void onCancelExport() {
    }

    @Override
    public void onSave() {
        // Called when the user saves; opens the export dialog, whose result arrives in onExport.
        showSaveLoading();
    }

    @Override
    public void onCancel() {
        cancel();
    }

    @Override
    public void onExport(File file, Uri uri) {
        // Reports the applied edits and the session time since mEnterTime; the linker then sets
        // the result and decides how to finish.
        DocPhotoTrackingUtil.Companion.trackSave(mDocPhotoManager.getEnhanceTypeString(), mDocPhotoManager.isCroped(), mDocPhotoManager.isUndistortion(), mDocPhotoManager.isDemoire(), mDocPhotoManager.isDeHandwrite(),
                mDocPhotoManager.getHandRemoveCount(), mDocPhotoManager.getHandRecoverCount(), System.currentTimeMillis() - mEnterTime, mIsDocPhoto);
        mStartEndLinker.onExport(file);

    }

    @Override
    public void onError() {
        // An export error leaves through the same path as a cancel.
        onExit();
    }

    @Override
    public void setImage(Bitmap bitmap) {
        // Hides the transition image so the rendered bitmap in the preview is visible; the first
        // bitmap shown also becomes the origin.
        mTransitionView.setVisibility(View.INVISIBLE);
        setPreviewBitmap(bitmap);
        initOriginBitmap(bitmap);
        Log.d(TAG, "set bitmap from menu fragment");
    }

    private void onExit() {
        DocPhotoTrackingUtil.Companion.trackCancel(System.currentTimeMillis() - mEnterTime);
        // The linker may be null when the permission flow never reached onCheckPermissionSucceed;
        // only tracking runs then.
        if (mStartEndLinker != null) {
            mStartEndLinker.onExit();
        }
    }

    private void cancel() {
        // Exits at once when there is no manager or the image is unchanged; otherwise asks for
        // confirmation. Positive dismisses and exits, negative only dismisses.
        if (mDocPhotoManager == null || mDocPhotoManager.isOriginImage()) {
            onExit();
        } else {
            AlertDialogFragment dialog = new AlertDialogFragment.Builder().setTitle(R.string.exit_alert_title).setMessage(R.string.exit_alert_msg).setPositiveButton(R.string.ok).setNegativeButton(R.string.cancel).setCancellable(true).build();
            dialog.setCallbacks(new AlertDialogFragment.Callbacks() {
                @Override
                public void onCancel(AlertDialogFragment fragment) {
                }

                @Override
                public void onClick(AlertDialogFragment fragment, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        fragment.dismissSafely();
                        onExit();
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        fragment.dismissSafely();
                    }
                }

                @Override
                public void onDismiss(AlertDialogFragment fragment) {
                }
            });
            dialog.showAllowingStateLoss(getSupportFragmentManager(), "alert");
        }
    }

    @Override
    public void dismissToast() {
        if (mEditorToast != null) {
            mEditorToast.dismiss();
        }
    }

    /**
     * Activity stages forwarded to the chosen entry/exit strategy, in the order configTransition,
     * afterSetContentView, onCheckPermissionSucceed, onExtractBase, onExtractFinish, then onExport
     * or onExit, with onPause and onDestroy from the lifecycle.
     */
    interface StartEndLinker {

        void configTransition(Bundle savedInstanceState, boolean featureTransition, boolean isAppropriateFile);

        void afterSetContentView(Bundle savedInstanceState);

        void onCheckPermissionSucceed();

        void onExtractBase();

        void onExtractFinish();

        void onPause();

        void onDestroy();

        void onExport(File file);

        void onExit();

        boolean hasTransition();
    }

    /**
     * Strategy for ordinary photos: no window transition; the raw image is shown during
     * extraction, then DocCorrectionView animates the correction. After export it waits for a
     * gallery broadcast or a timeout before finishing.
     */
    private class PhotoStartEndLinker implements StartEndLinker {

        /**
         * Created with the linker on the UI thread, so the timeout runnable runs on the main
         * looper.
         */
        private Handler mHandler = new Handler();
        private FinishReceiver mFinishReceiver;

        PhotoStartEndLinker() {
        }

        @Override
        public void configTransition(Bundle savedInstanceState, boolean featureTransition, boolean isAppropriateFile) {
        }

        @Override
        public void afterSetContentView(Bundle savedInstanceState) {
            // Hidden until the correction animation reveals them: onCorrect fades in the menu,
            // onFinish shows the preview.
            mPreviewView.setVisibility(View.INVISIBLE);
            mMenuView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onCheckPermissionSucceed() {
            // The loading dialog is anchored to the correction view during extraction;
            // onExtractFinish moves the anchor to the preview.
            mProgressDialogAnchorView = mDocCorrectionView;
            showProcessLoading();
        }

        @Override
        public void onExtractBase() {
            // The raw bitmap fills the screen while extraction continues.
            mDocCorrectionView.setBitmap(mDocPhotoManager.getRawBitmapDelegate());
            mDocCorrectionView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onExtractFinish() {
            dismissProcessLoading();
            mProgressDialogAnchorView = mPreviewView;
            if (!mExtractSuccess) {
                ToastUtils.makeText(getApplicationContext(), R.string.doc_photo_not_support);
                onExit();
                return;
            }
            mDocPhotoMenuFragment.attachDocPhoto(mDocPhotoManager);
            performRecognizeAction();
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDestroy() {
            // Stops a pending timeout and unregisters the finish receiver so neither outlives the
            // activity.
            mHandler.removeCallbacks(mTimeOutRunnable);
            unRegisterReceiver();
        }

        @Override
        public boolean hasTransition() {
            return false;
        }

        private void unRegisterReceiver() {
            if (mFinishReceiver != null) {
                DocPhotoActivity.this.unregisterReceiver(mFinishReceiver);
                mFinishReceiver = null;
            }
        }

        @Override
        public void onExport(File file) {
            if (mFinishReceiver == null) {
                mFinishReceiver = new FinishReceiver();
                ReceiverUtils.registerReceiver(DocPhotoActivity.this, mFinishReceiver, 2, "com.miui.gallery.action.IMAGE_PREPARED");
            }
            mHandler.removeCallbacks(mTimeOutRunnable);
            mHandler.postDelayed(mTimeOutRunnable, 3 * 1000);

            setResult(file);
            Intent intent = new Intent("com.miui.gallery.action.EDITOR_RETURN");
            intent.setPackage("com.miui.gallery");
            // The data Uri is parsed from the bare path, so it has no scheme, unlike the file Uri
            // set by setResult.
            intent.setDataAndType(Uri.parse(file.getAbsolutePath()), "image/jpeg");
            sendBroadcast(intent);
            Log.d(TAG, "notify export finish");
        }

        @Override
        public void onExit() {
            DocPhotoActivity.this.finish();
        }

        private void performRecognizeAction() {
            // Animates the effect bitmap with the extracted points; onCorrect fades the menu in,
            // and onFinish swaps the correction view for the preview and records the origin.
            mTransitionView.setVisibility(View.GONE);
            final Bitmap bitmap = mDocPhotoManager.getEffectDelegate();
            mDocCorrectionView.setDocBitmap(bitmap, mDocPhotoManager.getPointsDelegate());
            mDocCorrectionView.setCallback(new DocCorrectionView.Callback() {
                @Override
                public void onHighlight() {
                }

                @Override
                public void onCorrect() {
                    fadeIn(getActivity().mMenuView);
                    mMenuView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    mDocCorrectionView.setVisibility(View.INVISIBLE);
                    initOriginBitmap(bitmap);
                    mPreviewView.setImageBitmap(bitmap);
                    mPreviewView.setVisibility(View.VISIBLE);
                }
            });
            mDocCorrectionView.startAnim();
        }

        private void fadeIn(View view) {
            // Alpha is reset to 0 before showing, so the 300 ms animation always starts from
            // invisible.
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1.0f).setDuration(300).start();
        }

        private Runnable mTimeOutRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "wait gallery prepare timeout");
                // Finishes only while the save dialog is still shown; after dismissSaveLoading has
                // nulled it, the timeout does nothing.
                if (mSaveDialog == null || !mSaveDialog.isAdded()) {
                    return;
                }
                finish();
            }
        };

        private class FinishReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "receive prepare complete");
                // Same save-dialog check as the timeout; on success the receiver unregisters
                // itself before finishing.
                if (mSaveDialog == null || !mSaveDialog.isAdded()) {
                    return;
                }
                unRegisterReceiver();
                finish();
            }
        }

        final DocPhotoActivity getActivity() {
            return DocPhotoActivity.this;
        }
    }

    /**
     * Strategy for document photos: the photo is shown in mTransitionView and a window enter
     * transition is played through TransitionManager. The preview is set up in
     * performAfterTransitionAndExtract, which needs both mTransitionEnd and mExtractEnd, and is
     * run by whichever of the two ends last. If extraction ends first, it returns until the
     * transition end calls it; if the transition ends first, onExtractFinish calls it.
     */
    private class DocPhotoStartEndLinker implements StartEndLinker {

        private TransitionPatching mTransitionTask = new TransitionPatching();
        private TransitionManager mTransitionTaskManager;
        /**
         * True while the enter transition is configured and unfinished; onPause uses it to cut the
         * transition short.
         */
        private boolean mDoingTransition = false;
        private boolean mTransitionEnd;

        @Override
        public void configTransition(Bundle savedInstanceState, boolean featureTransition, boolean isAppropriateFile) {
            mTransitionTaskManager = new TransitionManager(DocPhotoActivity.this);
            // The saved-state flag and the window feature result decide whether a transition mode
            // is configured.
            mDoingTransition = mTransitionTaskManager.tryConfigTransitionMode(savedInstanceState != null, featureTransition);
            mTransitionTask.initEnterTransitionClear(DocPhotoActivity.this);
            // For this case the transition counts as already ended, so onExtractBase skips the
            // animation.
            if (isAppropriateFile) {
                mTransitionEnd = true;
            }
        }

        @Override
        public void afterSetContentView(Bundle savedInstanceState) {
            // Loading is anchored to the preview from the start, unlike the photo path.
            mProgressDialogAnchorView = mPreviewView;
            mTransitionTaskManager.attachPhotoView(mTransitionView);
            mTransitionTaskManager.attachMenuView(mMenuView);
            mTransitionTaskManager.attachUselessView(findViewById(R.id.useless_view));
            mTransitionTaskManager.postActivityCreate();
        }

        @Override
        public void onCheckPermissionSucceed() {
            showProcessLoading();
        }

        @Override
        public void onExtractBase() {
            dismissProcessLoading();
            mTransitionView.setVisibility(View.VISIBLE);
            mTransitionView.setImageBitmap(mDocPhotoManager.getPhotoBitmapDelegate());

            if (mTransitionTaskManager.hasTransition() && !mTransitionEnd) {
                mTransitionTaskManager.startTransition(mEnterListener);
            } else {
                performAfterTransitionEnd();
            }
        }

        @Override
        public void onExtractFinish() {
            performAfterTransitionAndExtract();
        }

        private Transition.TransitionListener mEnterListener = new SimpleTransitionListener() {
            @Override
            public void onTransitionEnd(Transition transition) {
                // Removing the listener means the end handling runs once per transition.
                transition.removeListener(this);
                performAfterTransitionEnd();
            }
        };

        @Override
        public void onPause() {
            // An enter transition still running at pause is cancelled, and the code continues as
            // if it had ended.
            if (mDoingTransition) {
                if (mTransitionTaskManager != null) {
                    mTransitionTaskManager.cancelEnterTransition();
                }
                performAfterTransitionEnd();
            }
        }

        @Override
        public void onDestroy() {
            if (mTransitionTaskManager != null) {
                mTransitionTaskManager.onTransitionDestroy();
            }
            mTransitionTask.onActivityDestroy(DocPhotoActivity.this);
            mTransitionTask.clearAnimationHandler();
        }

        @Override
        public boolean hasTransition() {
            return mTransitionTaskManager.hasTransition();
        }

        private void onActivityResult() {
            // Shared exit path for export and cancel. The current preview bitmap is copied into
            // the transition view so the exit transition shows the edited image. The preview is
            // then hidden and the save dialog dismissed. With a transition, onExit is told whether
            // a bitmap was missing, and finishAfterTransition is posted after
            // delayExitTransitionTime; otherwise the activity finishes directly.
            Bitmap finalBitmap = null;
            if (mPreviewView != null && mPreviewView.getBitmap() != null) {
                finalBitmap = mPreviewView.getBitmap();
            }
            if (finalBitmap != null) {
                mTransitionView.setImageBitmap(finalBitmap);
            }
            mTransitionView.setVisibility(View.VISIBLE);
            mPreviewView.setVisibility(View.GONE);

            dismissSaveLoading();
            if (mTransitionTaskManager.updateIsDoTransition()) {
                mTransitionTaskManager.onExit(finalBitmap == null, null, false);
                mPreviewView.postDelayed(() -> ActivityCompat.finishAfterTransition(DocPhotoActivity.this), delayExitTransitionTime());
            } else {
                DocPhotoActivity.this.finish();
            }
        }

        @Override
        public void onExport(File file) {
            // The result is set before the exit path, so the caller receives the exported file.
            setResult(file);
            onActivityResult();
        }

        @Override
        public void onExit() {
            onActivityResult();
        }

        private void performAfterTransitionAndExtract() {
            // Extraction not done yet: onExtractFinish will call this again.
            if (!mExtractEnd) {
                return;
            }

            if (!mExtractSuccess) {
                ToastUtils.makeText(getApplicationContext(), R.string.doc_photo_not_support);
                onExit();
                return;
            }

            // Runs only once the transition has also ended: records the end time, blocks touches
            // with the loading dialog, gives the menu its manager, shows the effect bitmap and
            // starts the manager's preview.
            if (mTransitionEnd) {
                recordEnterTransitionEndTime();
                showProcessLoading();
                mDocPhotoMenuFragment.attachDocPhoto(mDocPhotoManager);
                Bitmap bitmap = mDocPhotoManager.getEffectDelegate();
                setPreviewBitmap(bitmap);
                mDocPhotoManager.preview();
            }
        }

        private void performAfterTransitionEnd() {
            // Marks the transition done and clears the in-progress flag, so a later onPause does
            // not cancel it again.
            mTransitionEnd = true;
            mDoingTransition = false;
            performAfterTransitionAndExtract();
        }
    }
}
