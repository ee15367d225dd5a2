/*
 * Runs document-photo post-processing for the image URI in the launching intent. After a
 * successful permission check, a background thread checks that the URI exists, builds a Storage,
 * an enhance type and a DocProcessor, and starts asynchronous parsing in a DocPhotoManager. The
 * manager reports back through the extract callbacks: onExtractBase creates the loading dialog and
 * adds the adjust fragment, which receives the manager in onAttachFragment, and onExtractFinish
 * passes it the detected points or closes the screen. Saving opens an ExportFragment, and its
 * export callback returns the result URI and finishes. onDestroy releases the receiver, the
 * processor and the manager.
 */
package com.miui.extraphoto.docphoto.document;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.miui.extraphoto.common.BaseActivity;
import com.miui.extraphoto.common.compat.SystemUiUtil;
import com.miui.extraphoto.common.compat.WindowCompat;
import com.miui.extraphoto.common.permission.PermissionCheckHelper;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.ReceiverUtils;
import com.miui.extraphoto.common.utils.ThreadUtils;
import com.miui.extraphoto.common.utils.ToastUtils;
import com.miui.extraphoto.common.utils.UriUtils;
import com.miui.extraphoto.common.widget.LoadingDialog;
import com.miui.extraphoto.docphoto.ExportFragment;
import com.miui.extraphoto.docphoto.ExportTask;
import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.ScreenBroadcastReceiver;
import com.miui.extraphoto.docphoto.Util;
import com.miui.extraphoto.docphoto.iactivity.DocPhotoCameraActivityInterface;
import com.miui.extraphoto.docphoto.ifragment.RawDocPhotoAdjustFragInterface;
import com.miui.extraphoto.docphoto.manager.DocPhotoManager;
import com.miui.extraphoto.docphoto.manager.DocProcessor;
import com.miui.extraphoto.docphoto.manager.PhotoManager;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess;

import java.io.File;

public class DocPhotoPostProcessingActivity extends BaseActivity implements DocPhotoCameraActivityInterface, PermissionCheckHelper.PermissionCheckCallback, PhotoManager.ExtractCallback, ExportTask.ExportCallback {

    private static final String TAG = "DocPhotoPostProcessingActivity";

    private View mContentContainer;
    /**
     * Assigned on the background thread in onCheckPermissionSucceed and null until then, which is
     * why onDestroy checks it for null before releasing it.
     */
    private DocPhotoManager mRawDocPhotoManager;
    private DocPhotoPostProcessingFragment mAdjustFragment;
    /**
     * Stays null until onExtractBase runs, so showProcessLoading and dismissProcessLoading do
     * nothing before extraction starts.
     */
    private LoadingDialog mProgressDialog;
    /**
     * Built by initDialog only after the manager exists, so the save path does nothing if it is
     * triggered earlier.
     */
    private ExportFragment mSaveDialog;

    private ScreenBroadcastReceiver mScreenReceiver;
    private DocProcessor mDocProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WindowCompat.setCutoutModeShortEdges(this.getWindow());
        // When launched over the lock screen, finish once the screen turns off
        if (getIntent().getBooleanExtra("StartActivityWhenLocked", false)) {
            mScreenReceiver = new ScreenBroadcastReceiver(this);
            WindowCompat.setShowWhenLocked(this, true);
            ReceiverUtils.registerReceiver(this, mScreenReceiver, Context.RECEIVER_EXPORTED, Intent.ACTION_SCREEN_OFF);
        }

        // Passing null instead of the saved state stops the framework from restoring fragments
        // from an earlier instance. The adjust fragment is only ever added by onExtractBase, after
        // the manager exists.
        super.onCreate(null);

        setContentView(R.layout.doc_photo_activity_camera_doc_photo);

        mContentContainer = findViewById(R.id.content_container);

        // Loading starts only when the check reports success in onCheckPermissionSucceed.
        checkPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both dialogs are dismissed before the manager they display is released further down.
        dismissProcessLoading();
        dismissSaveLoading();
        if (mScreenReceiver != null) {
            // The receiver is unregistered before it is released, so no screen-off broadcast
            // reaches a released receiver.
            ReceiverUtils.safeUnregisterReceiver(this, mScreenReceiver);
            mScreenReceiver.release();
        }

        if (mDocProcessor != null) {
            mDocProcessor.release();
        }


        if (mRawDocPhotoManager != null) {
            mRawDocPhotoManager.release();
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
        // Posting defers the repositioning until the container has been laid out at its new size.
        mContentContainer.post(() -> {
            if (mProgressDialog != null) {
                mProgressDialog.updateLocation(mContentContainer);
            }
        });
    }

    /**
     * Runs on the UI thread, after the background task has assigned the manager, so the dialog
     * gets a non-null manager.
     */
    private void initDialog() {
        mSaveDialog = new ExportFragment();
        mSaveDialog.setPhotoManager(mRawDocPhotoManager);
        mSaveDialog.setExportCallback(this);
    }

    @Override
    public void onCheckPermissionSucceed(boolean hasSdCard) {
        super.onCheckPermissionSucceed(hasSdCard);
        // URI lookup, path conversion and manager setup run off the main thread. Each early exit
        // posts finish back to the UI thread.
        ThreadUtils.executeBackground(() -> {
            Intent intent = getIntent();
            if (intent == null) {
                super.runOnUiThread(this::finish);
                return;
            }
            Log.d(TAG, "onCheckPermissionSucceed: " + intent.getData());
            Uri uri = intent.getData();
            if (uri == null) {
                super.runOnUiThread(this::finish);
                return;
            }
            if (!UriUtils.exist(this, uri)) {
                Log.d(TAG, "photo does not exist");
                super.runOnUiThread(this::finish);
                return;
            }
            String path = UriUtils.toPath(uri);
            // A photo URI is replaced by a file URI built from its resolved path; any other URI is
            // kept as it is.
            Storage storage = new Storage(
                    path,
                    UriUtils.isPhotoUri(uri) ? Uri.fromFile(new File(path)) : uri
            );
            String watermark = intent.getStringExtra("privacyWatermark");
            DocumentProcess.EnhanceType enhanceType = Util.convertToEnhanceType(intent.getStringExtra("com.miui.extraphoto.extra.DOCUMENT_PHOTO_EFFECT"));
            // A missing or unrecognised effect extra falls back to RAW, which means no
            // enhancement.
            if (enhanceType == null) {
                Log.d(TAG, "not provide effect type ,use none");
                enhanceType = DocumentProcess.EnhanceType.RAW;
            }

            mDocProcessor = new DocProcessor(getApplicationContext());
            mRawDocPhotoManager = new DocPhotoManager(storage, enhanceType, false, true, mDocProcessor, watermark);
            mRawDocPhotoManager.setExtractCallback(this);
            // Parsing reports through onExtractBase and then onExtractFinish on this activity.
            mRawDocPhotoManager.parsePhotoAsync();
            // Posted only after mRawDocPhotoManager is assigned, so the export dialog is built
            // with the finished manager.
            runOnUiThread(this::initDialog);
        });
    }


    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The fragment gets the manager as it attaches, before onViewCreated reads the raw bitmap
        // from it.
        if (fragment instanceof RawDocPhotoAdjustFragInterface) {
            ((RawDocPhotoAdjustFragInterface) fragment).attachRawDocPhoto(mRawDocPhotoManager);
        }
    }

    public void showSaveLoading() {
        // The isAdded check stops the dialog from being shown twice. The callback is set again
        // because dismissSaveLoading clears it.
        if (mSaveDialog != null && !mSaveDialog.isAdded()) {
            mSaveDialog.setExportCallback(this);
            mSaveDialog.showAllowingStateLoss(getSupportFragmentManager(), "saveDialog");
        }
    }

    public void dismissSaveLoading() {
        if (mSaveDialog != null && mSaveDialog.isAdded()) {
            mSaveDialog.dismissSafely();
            // Clearing the callback after dismissal stops a late export result from reaching this
            // activity.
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
    public void onSave() {
        showSaveLoading();
    }

    @Override
    public void onCancel() {
        // Discard closes the screen without setting a result.
        finish();
    }

    @Override
    public void onExport(File file, Uri result) {
        Log.d(TAG, "onExport: " + result);
        // When the result is null, no result is set and the caller gets the default cancelled
        // result.
        if (result != null) {
            Intent data = new Intent();
            data.setData(result);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Cancelling the export leaves the adjust screen open, so the user can keep editing.
     */
    @Override
    public void onCancelExport() {

    }

    @Override
    public void onError() {
        finish();
    }

    @Override
    public void onExtractBase() {
        // The adjust fragment is added synchronously, so it is attached and holds the manager by
        // the time onExtractFinish calls pointsInited.
        mProgressDialog = new LoadingDialog(this);
        mAdjustFragment = new DocPhotoPostProcessingFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.content_container, mAdjustFragment).commitNowAllowingStateLoss();
    }

    @Override
    public void onExtractFinish(boolean success) {
        // A failed extraction means the photo is not supported: a toast is shown and the screen
        // closes.
        if (!success) {
            ToastUtils.makeText(this, R.string.doc_photo_not_support);
            finish();
        }
        // mAdjustFragment is null if onExtractBase never ran.
        if (mAdjustFragment != null) {
            mAdjustFragment.pointsInited();
        }
    }
}
