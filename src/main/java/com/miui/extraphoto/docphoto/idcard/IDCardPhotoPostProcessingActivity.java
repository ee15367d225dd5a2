/*
 * Runs ID card post-processing on two photos, the portrait side and the emblem side, passed as
 * stream URIs in the intent. After the permission check succeeds, it validates both URIs, builds a
 * DocProcessor and an IdCardPhotoManager, starts asynchronous parsing, adds IdCardFragment and
 * shows a loading dialog. onAttachFragment hands the shared manager to each ID card fragment, so
 * the manager must exist before any fragment attaches. A successful extraction refreshes the
 * preview and enables saving, while a failed one shows a toast and finishes. Saving shows
 * ExportFragment, and its export callbacks set the result URI, record tracking and finish. When
 * the intent does not ask for normal volume keys, volume key presses start the save instead.
 */
package com.miui.extraphoto.docphoto.idcard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miui.extraphoto.common.BaseActivity;
import com.miui.extraphoto.common.compat.SystemUiUtil;
import com.miui.extraphoto.common.compat.WindowCompat;
import com.miui.extraphoto.common.permission.PermissionCheckHelper;
import com.miui.extraphoto.common.utils.ReceiverUtils;
import com.miui.extraphoto.common.utils.ScreenUtils;
import com.miui.extraphoto.common.utils.SettingUtils;
import com.miui.extraphoto.common.utils.ToastUtils;
import com.miui.extraphoto.common.utils.UriUtils;
import com.miui.extraphoto.common.widget.LoadingDialog;
import com.miui.extraphoto.docphoto.ExportFragment;
import com.miui.extraphoto.docphoto.ExportTask;
import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.ScreenBroadcastReceiver;
import com.miui.extraphoto.docphoto.iactivity.IdCardActivityInterface;
import com.miui.extraphoto.docphoto.ifragment.IdCardAdjustFragInterface;
import com.miui.extraphoto.docphoto.ifragment.IdCardFragInterface;
import com.miui.extraphoto.docphoto.manager.DocProcessor;
import com.miui.extraphoto.docphoto.manager.IdCardPhotoManager;
import com.miui.extraphoto.docphoto.manager.PhotoManager;

import java.io.File;
import java.util.List;
import java.util.Objects;

public class IDCardPhotoPostProcessingActivity extends BaseActivity
        implements PermissionCheckHelper.PermissionCheckCallback, IdCardActivityInterface, PhotoManager.ExtractCallback
        , ExportTask.ExportCallback {
    private View mContentContainer;
    private LoadingDialog mProgressDialog;
    private ExportFragment mSaveDialog;
    private IdCardFragment mIdCardFragment;
    private IdCardPhotoManager mIdCardPhotoManager;
    /**
     * Set once an adjustment with changes is saved; it is reported with the save tracking.
     */
    private boolean mHasAdjusted;
    /**
     * Elapsed-realtime timestamp taken in onCreate; onExport subtracts it to report how long the
     * user spent before saving.
     */
    private long mEnterTime;
    private DocProcessor mDocProcessor;
    private ScreenBroadcastReceiver mScreenReceiver;
    /**
     * Starts true, so volume keys behave normally until the intent is read in
     * onCheckPermissionSucceed.
     */
    private boolean isVolume = true;
    /**
     * Gates saving by volume key; it becomes true only after a successful extraction.
     */
    private boolean mExtractCompleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WindowCompat.setCutoutModeShortEdges(getWindow());
        // Passing null instead of the saved state keeps the fragment manager from restoring old
        // fragments, which would otherwise attach before mIdCardPhotoManager is built and receive
        // null.
        super.onCreate(null);
        // For launches over the lock screen, the window is shown when locked and a receiver
        // listens for screen-off; onDestroy unregisters and releases it.
        if (getIntent().getBooleanExtra("StartActivityWhenLocked", false)) {
            mScreenReceiver = new ScreenBroadcastReceiver(this);
            WindowCompat.setShowWhenLocked(this, true);
            ReceiverUtils.registerReceiver(this, mScreenReceiver, Context.RECEIVER_EXPORTED,
                    Intent.ACTION_SCREEN_OFF);
        }
        setContentView(R.layout.doc_photo_activity_camera_idcard_photo);
        // Manager and fragment setup wait for onCheckPermissionSucceed, so until it runs those
        // fields are null, which is why teardown and the dialog methods check for null.
        checkPermission();
        mEnterTime = SystemClock.elapsedRealtime();
        IDCardTrackingUtil.trackEnter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissSaveLoading();
        dismissProcessLoading();
        if (mScreenReceiver != null) {
            ReceiverUtils.safeUnregisterReceiver(this, mScreenReceiver);
            mScreenReceiver.release();
        }
        if (mIdCardPhotoManager != null) {
            mIdCardPhotoManager.release();
        }
        if (mDocProcessor != null) {
            mDocProcessor.release();
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (WindowCompat.isNotch(this)) {
            SystemUiUtil.extendToStatusBar(getWindow().getDecorView());
        }
    }

    @Override
    protected void onScreenSizeChanged() {
        super.onScreenSizeChanged();
        // Posting defers the dialog repositioning until the container has been laid out at the new
        // size.
        if (mContentContainer != null && mProgressDialog != null) {
            mContentContainer.post(() -> mProgressDialog.updateLocation(mContentContainer));
        }
    }

    private void init() {
        mProgressDialog = new LoadingDialog(this);
        mSaveDialog = new ExportFragment();
        // The export dialog shares the same manager, so it exports the points saved by the adjust
        // screen.
        mSaveDialog.setPhotoManager(mIdCardPhotoManager);
        mContentContainer = findViewById(R.id.content_container);
        mIdCardFragment = new IdCardFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // commitNow attaches the fragment at once, so onAttachFragment hands it the manager before
        // the loading dialog is shown.
        fragmentManager.beginTransaction()
                .add(R.id.content_container, mIdCardFragment)
                .commitNow();
    }

    @Override
    public void onCheckPermissionSucceed(boolean shouldShowRequestPermissionRationale) {
        super.onCheckPermissionSucceed(shouldShowRequestPermissionRationale);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        String rebuildStr = intent.getStringExtra("privacyWatermark");
        // Only the exact value "volume" keeps normal volume keys; a missing extra gives
        // Objects.equals(null, "volume") == false, so volume keys are intercepted.
        isVolume = Objects.equals(intent.getStringExtra("volumeKey"), "volume");
        List<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The first URI is taken as the portrait side and the second as the emblem side; with
        // fewer than two the activity closes, and any extra URIs are ignored.
        if (uris == null || uris.size() < 2) {
            Log.e("IDCardPhotoPostProcessingActivity", "invalid uris");
            finish();
            return;
        }
        Uri portraitPhoto = uris.get(0);
        Uri emblemPhoto = uris.get(1);
        Log.d("IDCardPhotoPostProcessingActivity", "onCheckPermissionSucceed: portraitPhoto=" + portraitPhoto + ",emblemPhoto=" + emblemPhoto);
        if (portraitPhoto == null || emblemPhoto == null) {
            Log.e("IDCardPhotoPostProcessingActivity", "invalid uri");
            finish();
            return;
        }
        if (!UriUtils.exist(this, portraitPhoto) || !UriUtils.exist(this, emblemPhoto)) {
            Log.d("IDCardPhotoPostProcessingActivity", "file does not exist");
            finish();
            return;
        }
        // URIs that UriUtils treats as photo URIs are rebuilt as file URIs from their path before
        // being handed to the manager.
        if (UriUtils.isPhotoUri(portraitPhoto)) {
            File file = new File(portraitPhoto.getPath());
            portraitPhoto = Uri.fromFile(file);
        }
        if (UriUtils.isPhotoUri(emblemPhoto)) {
            File file = new File(emblemPhoto.getPath());
            emblemPhoto = Uri.fromFile(file);
        }
        mDocProcessor = new DocProcessor(getApplicationContext());
        mIdCardPhotoManager = new IdCardPhotoManager(portraitPhoto, emblemPhoto, mDocProcessor, rebuildStr);
        mIdCardPhotoManager.setExtractCallback(this);
        mIdCardPhotoManager.setPreviewWidth(ScreenUtils.getScreenWidth(this));
        // Parsing runs in the background and reports through onExtractFinish, which refreshes the
        // fragment that init adds right after.
        mIdCardPhotoManager.parsePhotoAsync();
        init();
        showProcessLoading();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A fragment may implement both interfaces; each receives the same manager instance.
        if (fragment instanceof IdCardFragInterface) {
            ((IdCardFragInterface) fragment).attachIdCardPhoto(mIdCardPhotoManager);
        }
        if (fragment instanceof IdCardAdjustFragInterface) {
            ((IdCardAdjustFragInterface) fragment).attachIdCardPhoto(mIdCardPhotoManager);
        }
    }

    public void showSaveLoading() {
        // The isAdded check keeps repeated taps or volume presses from adding the dialog twice.
        // The callback is set again on each show because dismissSaveLoading clears it.
        if (mSaveDialog != null && !mSaveDialog.isAdded()) {
            mSaveDialog.setExportCallback(this);
            mSaveDialog.showAllowingStateLoss(getSupportFragmentManager(),
                    "saveDialog");
        }
    }

    public void dismissSaveLoading() {
        if (mSaveDialog != null && mSaveDialog.isAdded()) {
            mSaveDialog.dismissSafely();
            // Clearing the callback stops a dismissed export from still calling onExport or
            // onError.
            mSaveDialog.setExportCallback(null);
        }
    }

    @Override
    public void showProcessLoading() {
        if (mProgressDialog != null) {
            mProgressDialog.showDelayed(mContentContainer);
        }
    }

    @Override
    public void dismissProcessLoading() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onExtractBase() {
    }

    @Override
    public void onExtractFinish(boolean success) {
        // A failed extraction leaves nothing to edit, so the activity closes after the toast.
        if (!success) {
            ToastUtils.makeText(this, R.string.doc_photo_not_support);
            finish();
            return;
        }
        mIdCardFragment.refreshPreview();
        mIdCardFragment.enableSave();
        // Only from here on can a volume key release trigger saving.
        mExtractCompleted = true;
    }

    @Override
    public void showAdjustFragment() {
        IdCardAdjustFragment fragment = new IdCardAdjustFragment();
        // The adjust fragment calls back into IdCardFragment to show it again and refresh its
        // preview when it closes.
        fragment.setIdCardPresenter(mIdCardFragment);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Custom transitions are skipped when the system setting removes global animations.
        if (!SettingUtils.isRemoveGlobalAnimate(getApplicationContext())) {
            transaction.setCustomAnimations(R.animator.frag_enter, R.animator.frag_exit, R.animator.frag_pop_enter,
                    R.animator.frag_pop_exit);
        }
        // The "adjust" tag lets onBackPressed find this fragment, and the back stack entry lets
        // the default back handling pop it.
        transaction.add(R.id.content_container, fragment, "adjust").addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("adjust");
        if (fragment != null) {
            // True means the fragment has unsaved changes and has shown its confirmation dialog,
            // so back is consumed here.
            if (((IdCardAdjustFragment) fragment).onBackPressed()) return;
        }
        IDCardTrackingUtil.trackCancelClick();
        super.onBackPressed();
    }

    @Override
    public void onSave() {
        showSaveLoading();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallowing key down keeps the system from changing the volume when volume keys are
        // repurposed.
        if(!isVolume && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Saving fires on release, and only after extraction; before that the release falls
        // through to the default handling.
        if (!isVolume && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && mExtractCompleted) {
            showSaveLoading();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onCancel() {
        IDCardTrackingUtil.trackCancelClick();
        finish();
    }

    @Override
    public void adjustRegion() {
        // Called by the adjust fragment only when its saved points were modified.
        mHasAdjusted = true;
    }

    @Override
    public void onExport(File target, Uri uri) {
        // With a null URI no result is set, but tracking and finishing still happen.
        if (uri != null) {
            Intent resultIntent = new Intent();
            resultIntent.setData(uri);
            setResult(RESULT_OK, resultIntent);
        }
        IDCardTrackingUtil.trackSaveClick(SystemClock.elapsedRealtime() - mEnterTime, mHasAdjusted);
        finish();
    }

    @Override
    public void onCancelExport() {
    }

    @Override
    public void onError() {
        // A failed export records the failure and closes without setting a result.
        IDCardTrackingUtil.trackSaveFail();
        finish();
    }
}
