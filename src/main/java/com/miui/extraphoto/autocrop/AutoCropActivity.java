/*
 * Loads a photo named by the launching intent and plays an enter transition with a preview bitmap.
 * It then strips a watermark if the user agrees, runs crop detection and shows the suggested crops
 * in a grid, with a pager for previewing them one at a time. The full-size bitmap arrives
 * asynchronously, so the watermark and detection steps record a pending flag when it is still null
 * and are resumed from onExtractPhotoDone. Once the permission check succeeds, the flow is:
 * resolveIntent, extraction, transition, watermark handling, detection, grid fragment, then show
 * animations. Each crop's need-export flag, toggled by the preview checkbox, decides what is
 * saved; the saved paths go back to the caller in the result intent.
 */
package com.miui.extraphoto.autocrop;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.miui.extraphoto.common.BaseActivity;
import com.miui.extraphoto.common.compat.SystemUiUtil;
import com.miui.extraphoto.common.compat.WindowCompat;
import com.miui.extraphoto.common.permission.PermissionCheckHelper;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.transition.SimpleTransitionListener;
import com.miui.extraphoto.common.utils.ScreenUtils;
import com.miui.extraphoto.common.utils.ToastUtils;
import com.miui.extraphoto.common.utils.anim.FolmeUtil;
import com.miui.extraphoto.common.widget.AlertDialogFragment;
import com.miui.extraphoto.common.widget.LoadingDialog;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import miuix.animation.listener.TransitionListener;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ProgressDialog;

/**
 * Receives page-selection callbacks from the pager preview and selection callbacks through the
 * implemented adapter interface, so both fragments report into this activity's counters and title.
 */
public class AutoCropActivity extends BaseActivity implements PermissionCheckHelper.PermissionCheckCallback, PagerFragment.ListenerFromActivity, CropAdapter.SelectionListener {
    private static final String TAG = "AutoCropActivity_";
    /**
     * Bundle key under which currentPosition survives activity recreation.
     */
    private static final String KEY_CURRENT_POSITION = "com.miui.extraphoto.autocrop.key.currentPosition";
    /**
     * Preferences file and key holding the "do not remind me" choice from the watermark dialog;
     * when the stored value is true the dialog is skipped and the watermark is swept directly.
     */
    private static final String SPF_NAME_WATERMARK_SHOULD_SHOW_POLICY = "watermark_should_show_policy";
    private static final String KEY_WATERMARK_SHOULD_SHOW = "key_watermark_should_show";
    /**
     * Argument keys shared with the grid and pager fragments; FRAGMENT_KEY_FRAGMENT_CREATED is the
     * fragment-result request key that signals the grid's view exists.
     */
    private static final String FRAGMENT_KEY_AI_CROP_LIST = "extra_ai_crop_list";
    private static final String FRAGMENT_KEY_IMAGE_SCALE = "extra_image_scale";
    private static final String FRAGMENT_KEY_TRANSITION_NAME = "extra_transition_name";
    private static final String FRAGMENT_KEY_FRAGMENT_CREATED = "extra_fragment_view_created";
    /**
     * Extras written into the result intent by setResultAndFinish.
     */
    private static final String EXTRA_PHOTO_EDIT_TYPE = "extra_photo_edit_type";
    private static final String EXTRA_PHOTO_EDITOR_TYPE_AUTO_CROP = "extra_photo_editor_type_auto_crop";
    private static final String MEDIA_INSERTED = "media_inserted";
    private static final String EXTRA_ALL_SAVED_PHOTO_PATH = "all_saved_photo_path";

    private final boolean isDialogShowProgress = true;
    /**
     * Page index in the preview pager; 0 is the original photo and any position p >= 1 maps to
     * mAiCropDataList index p - 1.
     */
    public int currentPosition;
    /**
     * Detected AICropData items; null until onAutoCropDetected runs.
     */
    private List mAiCropDataList;
    private AutoCropProcessor mAutoCropProcessor;
    private Bitmap mDisplayBitmap;
    // extract time info
    private long mEnterTime;
    private boolean mHaveCheckedPagerFragment;
    /**
     * Set by doTransition so that the later full-size bitmap does not start a second transition.
     */
    private boolean mInitTransition = false;
    /**
     * Pending-step flags set when a step is requested before mDisplayBitmap exists;
     * onExtractPhotoDone runs whichever one is set.
     */
    private boolean mNeedSweepWaterMark = false;
    private boolean mNeedDetect = false;
    /**
     * Time of the last back press while saving; 0 after a confirmed cancel.
     */
    private long mLastBackPressedTime;
    private ProgressDialog mProgressDialog;
    /**
     * Number of crops marked for export, changed only through changeOnCheckbox; the save button is
     * enabled only while it is above 0.
     */
    private int selectedCount = 0;
    private ImageView mDiscardButton;
    private int mTotalCount = 0;
    /**
     * Guards afterFragmentViewCreated so the grid's created signal is acted on once.
     */
    private boolean mInit = false;
    private int mOriginImageWidth;
    private int mOriginImageHeight;
    private float mImageScale;
    private FrameLayout mFragmentContainer;
    private ConstraintLayout mBottomZone;
    private PhotoManager mPhotoManager;
    private CheckBox mCheckBox;
    private ImageView mBackButton;
    private ImageView mSaveButton;
    private TextView mTitle;
    private TextView mSelectTextView;
    private LoadingDialog mLoadingDialog;
    private AppCompatActivity mActivity;
    private GridFragment mGridFragment;
    private ImageView mTransitionView;
    /**
     * True while the pager preview replaces the grid; it decides what back does.
     */
    private boolean inPreview = false;
    private String mExifInfo;
    /**
     * Time the full-size bitmap arrived, used to log detection cost.
     */
    private long mDisplayTime;
    private Disposable mSweepWaterMarkDisposable;

    private AnimationManager mAnimationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WindowCompat.setCutoutModeShortEdges(getWindow());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // config transition info
        mAnimationManager = new AnimationManager(this);
        // The animation mode is chosen before super.onCreate and setContentView; the argument
        // tells the manager whether this is a recreation from saved state.
        mAnimationManager.tryConfigAnimationMode(savedInstanceState != null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_crop_layout);
        if (savedInstanceState != null) {
            // Restores the pager position saved in onSaveInstanceState, defaulting to the original
            // photo.
            currentPosition = savedInstanceState.getInt(KEY_CURRENT_POSITION, 0);
            Log.d(TAG, "onCreate currentPosition" + currentPosition);
        }
        mEnterTime = System.currentTimeMillis();
        // init must come before checkPermission, because the success callback uses mTransitionView
        // and resolveIntent shows mLoadingDialog.
        init();
        checkPermission();
        AutoCropTrackingUtil.trackEnter();
    }

    private void init() {
        mTitle = findViewById(R.id.title);
        mTitle.setText(R.string.auto_crop_title);
        mSelectTextView = findViewById(R.id.selected_hint_text_view);
        mTransitionView = findViewById(R.id.transition_view);
        mBottomZone = findViewById(R.id.bottom_zone);
        mDiscardButton = findViewById(R.id.discard);
        // Discard records the elapsed time since entry and finishes without setting a result.
        mDiscardButton.setOnClickListener(v -> {
            AutoCropTrackingUtil.trackCancelClick(System.currentTimeMillis() - mEnterTime);
            onActivityFinish();
        });
        mSaveButton = findViewById(R.id.save);
        mSaveButton.setOnClickListener(v -> doSave());
        // Save stays disabled until changeOnCheckbox sees at least one selected crop.
        setSaveButtonEnable(false);
        mFragmentContainer = findViewById(R.id.fragment_container);
        mCheckBox = findViewById(R.id.preview_checkbox);
        mBackButton = findViewById(R.id.preview_back);
        mBackButton.setOnClickListener(v -> switchToMain());

        // The progress dialog is built once here and reused by the show, update and dismiss
        // helpers.
        mProgressDialog = getProgressDialog();
        mActivity = this;
        mAutoCropProcessor = new AutoCropProcessor();
        // Detection results come back through autoCropListener.
        mAutoCropProcessor.setAutoCropListener(autoCropListener);
        mLoadingDialog = new LoadingDialog(this);
        setupFakeStatusBar();
        setupFakeNavBar();
    }

    /**
     * Sizes the status-bar placeholder to the real status bar height. In multi-window mode it
     * collapses to 0 unless the device is flagged as special; it is re-run on each multi-window
     * change.
     */
    private void setupFakeStatusBar() {
        final View statusBar = findViewById(R.id.status_bar_placeholder);
        final ViewGroup.LayoutParams flatStatusBarLayoutParams = statusBar.getLayoutParams();
        final int statusBarMeasuredHeight = ScreenUtils.getStatusBarHeight(this);
        if (!isInMultiWindowMode() || ScreenUtils.isStatusBarSpecialDevice()) {
            flatStatusBarLayoutParams.height = statusBarMeasuredHeight;
        } else {
            flatStatusBarLayoutParams.height = 0;
        }
        statusBar.setLayoutParams(flatStatusBarLayoutParams);
    }

    /**
     * Same as setupFakeStatusBar for the navigation bar placeholder, collapsing to 0 in any
     * multi-window mode.
     */
    private void setupFakeNavBar() {
        final View navBar = findViewById(R.id.nav_bar_placeholder);
        final ViewGroup.LayoutParams navBarParams = navBar.getLayoutParams();
        final int navBarMeasuredHeight = ScreenUtils.getNavBarResHeight(this);
        if (!isInMultiWindowMode()) {
            navBarParams.height = navBarMeasuredHeight;
        } else {
            navBarParams.height = 0;
        }
        navBar.setLayoutParams(navBarParams);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_POSITION, currentPosition);
        Log.d(TAG, "onSaveInstanceState saveCurrentPosition" + currentPosition);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        setupFakeStatusBar();
        setupFakeNavBar();
    }

    @Override
    public void onAttachedToWindow() {
        // On notched devices the content is extended under the status bar.
        if (WindowCompat.isNotch(this)) {
            SystemUiUtil.extendToStatusBar(getWindow().getDecorView());
        }
    }

    @Override
    public void onCheckPermissionSucceed(boolean firstCheck) {
        super.onCheckPermissionSucceed(firstCheck);
        // Loading starts only after permission is granted; the transition setup gets its target
        // views first so it can run once a bitmap is ready.
        mAnimationManager.postActivityCreate(mTransitionView, findViewById(R.id.useless_view));
        resolveIntent();
    }

    private void resolveIntent() {
        Intent intent = getIntent();
        // A missing intent returns quietly: nothing is loaded and the loading dialog is not shown.
        if (intent == null) {
            return;
        }
        // With no readable source the activity shows a toast and finishes at once.
        Storage storage = Storage.fromIntent(intent);
        if (storage == null) {
            Log.e(TAG, "can not support AutoCrop ,reason : source is empty");
            ToastUtils.makeText(this, R.string.auto_crop_photo_not_support);
            finish();
            return;
        }
        String thumbnailPath = intent.getStringExtra("extra_thumbnail_path");
        DisplayMetrics metrics = new DisplayMetrics();
        // Real metrics include system bar areas, so PhotoManager is sized to the whole physical
        // display.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        mPhotoManager = new PhotoManager(metrics.widthPixels, metrics.heightPixels);
        mPhotoManager.setSource(storage);
        mPhotoManager.setThumbnailSource(thumbnailPath);
        mPhotoManager.setExtraPhotoListener(mExtraPhotoListener);
        // Results arrive through mExtraPhotoListener: a preview bitmap, the full display bitmap,
        // or a failure.
        mPhotoManager.extractPreviewPhotoParamsAsync();
        // The loading dialog stays up until afterFragmentViewCreated or onDestroy dismisses it.
        mLoadingDialog.show();
    }

    /**
     * Returns the current display bitmap: null before extraction, and after a watermark sweep the
     * swept result.
     */
    public Bitmap getDisplayBitmap() {
        return mDisplayBitmap;
    }

    public float getImageScale() {
        return mImageScale;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Dialogs are dismissed so they do not outlive the window.
        dismissSavingDialog();
        if (mPhotoManager != null) {
            // The save task is stopped and both listeners are detached, so no extraction, save or
            // detection callback reaches a destroyed activity.
            mPhotoManager.dismissSaveTask();
            mPhotoManager.setExtraPhotoListener(null);
        }
        if (mAutoCropProcessor != null) {
            mAutoCropProcessor.removeAutoCropListener();
        }
        if (mTransitionView != null) {
            mTransitionView.setImageBitmap(null);
        }
        // Disposing the sweep stops its subscriber from calling startDetectAlg after destroy.
        if (mSweepWaterMarkDisposable != null) {
            if (!mSweepWaterMarkDisposable.isDisposed()) {
                mSweepWaterMarkDisposable.dispose();
            }
            mSweepWaterMarkDisposable = null;
        }
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // In preview, back pops the pager and returns to the grid instead of finishing.
        if (inPreview) {
            Log.d(TAG, "onBackPressed in  PagerFragment");
            switchToMain();
        } else {
            onActivityFinish();
        }
    }

    private void doSave() {
        // Saving needs detection results and at least one selected crop.
        if (mAiCropDataList.isEmpty() || selectedCount == 0) {
            Log.e(TAG, "无法保存！");
            return;
        }

        showSavingDialog();
        // The whole list is passed; which items are exported is carried by each item's need-export
        // flag, set by the preview checkbox in updateInfo.
        mPhotoManager.doExport(mAiCropDataList, new PhotoManager.PhotoSaveListener() {
            @Override
            public void onPhotoSaved(boolean isSaved, List paths) {
                if (isSaved) {
                    // The last path in the list is treated as the result to show.
                    Log.d(TAG, "onPhotoSaved success and jump to " + (String) paths.get(paths.size() - 1));
                    AutoCropTrackingUtil.trackSaveClick(mAiCropDataList, mHaveCheckedPagerFragment, System.currentTimeMillis() - mEnterTime);
                    setResultAndFinish(paths);
                } else {
                    // A failed save shows a toast, is tracked and finishes without a result.
                    Toast.makeText(mActivity, R.string.extra_photo_common_save_fail, Toast.LENGTH_SHORT).show();
                    AutoCropTrackingUtil.trackSaveFail();
                    onActivityFinish();
                }
            }
        }, new PhotoManager.SaveDialogStatusListener() {
            @Override
            public void onSaveProgressUpdate(int progress) {
                Log.d(TAG, "onSaveProgressUpdate " + progress);
                updateProgressSavingDialog(progress);
            }

            @Override
            public void onCancelled() {
                // A cancelled save closes the dialog and finishes without a result.
                dismissSavingDialog();
                onActivityFinish();
            }
        });
    }

    /**
     * Expects a non-empty list. With paths [a, b, c], the data URI points to file c as a JPEG and
     * the extra holds all three paths in order.
     */
    public void setResultAndFinish(List paths) {
        String resultPath = (String) paths.get(paths.size() - 1);
        Intent intent = new Intent();
        intent.setDataAndType(Uri.fromFile(new File(resultPath)), "image/jpeg");
        intent.putExtra(EXTRA_PHOTO_EDIT_TYPE, EXTRA_PHOTO_EDITOR_TYPE_AUTO_CROP);
        intent.putExtra(MEDIA_INSERTED, true);
        String[] pathArray = new String[paths.size()];
        paths.toArray(pathArray);
        intent.putExtra(EXTRA_ALL_SAVED_PHOTO_PATH, pathArray);
        setResult(RESULT_OK, intent);
        onActivityFinish();
    }

    private void onActivityFinish() {
        finish();
    }

    /**
     * Builds a determinate 0-100 progress dialog that touch and back cannot dismiss; back is
     * routed to onBackPress instead.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.auto_crop_save_2));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgress(0);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Only the key-down of back is handled, so a single press is not counted
                    // twice.
                    return onBackPress();
                }
                return false;
            }
        });
        return progressDialog;
    }

    /**
     * Back must be pressed twice within 3000 ms to stop saving. With a last press at 0 and now =
     * 10000, the gap exceeds 3000, so the time is stored and a toast is shown. A press at 11500 is
     * 1500 ms later, so the time resets to 0 and the save task is dismissed. It always returns
     * true so the dialog keeps the key.
     */
    private boolean onBackPress() {
        long now = System.currentTimeMillis();
        if (now - mLastBackPressedTime > 3000L) {
            mLastBackPressedTime = now;
            Toast.makeText(mActivity, getString(R.string.auto_crop_stop_saving), Toast.LENGTH_LONG).show();
        } else {
            mLastBackPressedTime = 0;
            if (mPhotoManager != null) {
                mPhotoManager.dismissSaveTask();
            }
        }
        return true;
    }

    private void showSavingDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    /**
     * Progress is on the 0-100 scale set by setMax.
     */
    private void updateProgressSavingDialog(int progress) {
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(progress);
        }
    }

    private void dismissSavingDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    public void setSaveButtonEnable(boolean enable) {
        mSaveButton.setEnabled(enable);
    }

    private PhotoManager.ExtraPhotoListener mExtraPhotoListener = new PhotoManager.ExtraPhotoListener() {
        @Override
        public void onExtractPreviewDone(Bitmap bitmap) {
            Log.d(TAG, "onExtractPreviewDone extract finish");
            doTransition(bitmap);
        }

        @Override
        public void onExtractPhotoDone(Bitmap displayBitmap, int originImageHeight, int originImageWidth, float imageScale, String exifInfo) {
            Log.d(TAG, "mDisplayBitmap extract finish");
            mDisplayBitmap = displayBitmap;
            mOriginImageHeight = originImageHeight;
            mOriginImageWidth = originImageWidth;
            mImageScale = imageScale;
            mExifInfo = exifInfo;
            mDisplayTime = System.currentTimeMillis();
            Log.d(TAG, "onExtractPhotoDone mInitTransition" + mInitTransition);
            if (!mInitTransition) {
                doTransition(displayBitmap);
            } else if (mNeedSweepWaterMark) {
                sweepWaterMark();
            } else if (mNeedDetect) {
                startDetectAlg();
            }
        }

        @Override
        public void onFailed() {
            Log.e(TAG, "onExtractPhotoDone onFailed");
            // The application context is used for the toast because the activity finishes
            // immediately after.
            Toast.makeText(getApplicationContext(), R.string.auto_crop_photo_not_support, Toast.LENGTH_SHORT).show();
            onActivityFinish();
        }
    };

    /**
     * The flag is set first, so a later onExtractPhotoDone will not restart the transition.
     * Without a configured transition, the post-transition work runs at once.
     */
    private void doTransition(Bitmap bitmap) {
        mInitTransition = true;
        mTransitionView.setImageBitmap(bitmap);
        if (mAnimationManager.hasTransition()) {
            mAnimationManager.startTransition(mEnterListener);
        } else {
            performAfterTransition();
        }
    }

    private Transition.TransitionListener mEnterListener = new SimpleTransitionListener() {
        @Override
        public void onTransitionEnd(Transition transition) {
            super.onTransitionEnd(transition);
            // The listener removes itself so performAfterTransition runs once per transition.
            transition.removeListener(this);
            performAfterTransition();
        }
    };

    private void performAfterTransition() {
        Log.d(TAG, "performAfterTransition");
        // Relies on mPhotoManager having been created in resolveIntent. With a watermark and no
        // stored "do not remind" choice (default false), the user is asked first; otherwise the
        // sweep starts directly. With no watermark, detection starts directly.
        if (mPhotoManager.hasWaterMark()) {
            SharedPreferences preferences = getSharedPreferences(SPF_NAME_WATERMARK_SHOULD_SHOW_POLICY, MODE_PRIVATE);
            if (!preferences.getBoolean(KEY_WATERMARK_SHOULD_SHOW, false)) {
                showWaterMarkDialog();
            } else {
                sweepWaterMark();
            }
        } else {
            startDetectAlg();
        }
    }

    private void showWaterMarkDialog() {
        // Skips the dialog if one tagged "alert" is already added, for example after recreation.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag("alert");
        if (fragment != null && fragment.isAdded()) {
            return;
        }

        AlertDialogFragment alertDialog = new AlertDialogFragment.Builder()
                .setTitle(R.string.auto_crop_water_mark_title)
                .setMessage(R.string.auto_crop_water_mark_description)
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.cancel)
                .setCancellable(false)
                .setCheckBox(R.string.do_not_remind_me)
                .build();
        alertDialog.setCallbacks(new AlertDialogFragment.Callbacks() {
            @Override
            public void onClick(AlertDialogFragment alertDialogFragment, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    SharedPreferences preferences = getSharedPreferences(SPF_NAME_WATERMARK_SHOULD_SHOW_POLICY, MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // The "do not remind me" state is stored only on confirmation, so later
                    // sessions sweep without asking; declining finishes the activity.
                    editor.putBoolean(KEY_WATERMARK_SHOULD_SHOW, alertDialogFragment.getDialog() != null && ((AlertDialog) alertDialogFragment.getDialog()).isChecked());
                    editor.apply();
                    alertDialogFragment.dismissSafely();
                    sweepWaterMark();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    alertDialogFragment.dismissSafely();
                    finish();
                }
            }

            @Override
            public void onDismiss(AlertDialogFragment alertDialogFragment) {

            }

            @Override
            public void onCancel(AlertDialogFragment alertDialogFragment) {

            }
        });
        // Allowing state loss lets the dialog show from an asynchronous callback after state may
        // have been saved.
        alertDialog.showAllowingStateLoss(getSupportFragmentManager(), "alert");
    }

    private void sweepWaterMark() {
        // Before the full-size bitmap exists, the request is recorded and replayed by
        // onExtractPhotoDone.
        if (mDisplayBitmap == null) {
            mNeedSweepWaterMark = true;
            Log.d(TAG, "needSweepWaterMark ");
            return;
        }
        mNeedSweepWaterMark = false;
        Log.d(TAG, "real sweepWaterMark");
        // The sweep runs on the io scheduler and replaces mDisplayBitmap. Detection then starts on
        // the main thread on both success and error; after an error it runs on the bitmap as it
        // was before the sweep.
        mSweepWaterMarkDisposable = Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            mDisplayBitmap = mPhotoManager.sweepWaterMark(mDisplayBitmap);
            emitter.onNext(true);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> startDetectAlg(), error -> startDetectAlg());
    }

    private void startDetectAlg() {
        // Deferred the same way as sweepWaterMark until the bitmap arrives.
        if (mDisplayBitmap == null) {
            mNeedDetect = true;
            return;
        }
        mNeedDetect = false;
        // Detection results are delivered to autoCropListener.onAutoCropDetected.
        mAutoCropProcessor.detectAlg(mDisplayBitmap, mOriginImageHeight, mOriginImageWidth, mExifInfo, mImageScale);
    }

    AutoCropListener autoCropListener = new AutoCropListener() {
        @Override
        public void onAutoCropDetected(List aiCropDataList) {
            // Stores the results, then fills the "selected of total" hint and a plural-aware
            // accessibility description from selectedCount and the list size.
            mAiCropDataList = aiCropDataList;
            mTotalCount = mAiCropDataList.size();
            mSelectTextView.setText(mActivity.getString(R.string.auto_crop_selection_hint,
                    selectedCount, mTotalCount));
            Object[] contentDescriptionArgs = new Object[2];
            contentDescriptionArgs[0] = getResources().getQuantityString(R.plurals.talkback_selection_numerator,
                    selectedCount, selectedCount);
            contentDescriptionArgs[1] = getResources().getQuantityString(R.plurals.talkback_selection_denominator,
                    mTotalCount, mTotalCount);
            mSelectTextView.setContentDescription(mActivity.getString(R.string.talkback_auto_crop_selection_hint,
                    contentDescriptionArgs));

            // The grid gets the crop list and image scale as arguments and is added under the tag
            // "GridFragment", which switchBtwPreviewAndMain later looks up.
            mGridFragment = new GridFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList(FRAGMENT_KEY_AI_CROP_LIST, (ArrayList<? extends Parcelable>) mAiCropDataList);
            bundle.putFloat(FRAGMENT_KEY_IMAGE_SCALE, mImageScale);
            mGridFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, mGridFragment, "GridFragment")
                    .commitAllowingStateLoss();

            //get signal when grid fragment is created
            getSupportFragmentManager().setFragmentResultListener(FRAGMENT_KEY_FRAGMENT_CREATED, mActivity,
                    new FragmentResultListener() {
                        @Override
                        public void onFragmentResult(String requestKey, Bundle result) {
                            if (!mInit) {
                                afterFragmentViewCreated();
                                mInit = true;
                            }
                        }
                    });
        }
    };

    private void afterFragmentViewCreated() {
        // Logs detection time measured from bitmap arrival and total time measured from entry.
        Log.d(TAG, "afterFragmentViewCreated detect cost: " + (System.currentTimeMillis() - mDisplayTime) + " ms ；total cost: " + (System.currentTimeMillis() - mEnterTime) + " ms");
        if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
        // The bottom bar animates in, and only on completion do the save and discard buttons get
        // their press animations.
        mAnimationManager.startShowAnimation(mBottomZone, new TransitionListener() {
            @Override
            public void onComplete(Object o) {
                FolmeUtil.setOKDiscardAnim(mDiscardButton);
                FolmeUtil.setOKDiscardAnim(mSaveButton);
            }
        });
        // Animates the transition image into the grid layout, using the item and border spacing
        // dimensions and mirroring for right-to-left layouts.
        mAnimationManager.startScaleAnimation(mTransitionView, mDisplayBitmap, mFragmentContainer,
                getResources().getDimensionPixelSize(R.dimen.span_to_item),
                getResources().getDimensionPixelSize(R.dimen.span_to_border),
                mConfiguration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    private void switchToMain() {
        // Position -1 means no page, so the checkbox is hidden.
        switchBtwPreviewAndMain(false, -1);
    }

    /**
     * Returning to main restores the grid title and buttons and pops the back-stack entry added by
     * clickOnRecyclerView. The grid reference is re-found by tag when the field is null, as after
     * recreation. Entering preview only swaps the buttons; updateInfo sets the title.
     */
    private void switchBtwPreviewAndMain(boolean isPreview, int position) {
        if (!isPreview) {
            inPreview = false;
            mTitle.setText(R.string.auto_crop_title);
            mBackButton.setVisibility(View.GONE);
            mDiscardButton.setVisibility(View.VISIBLE);
            if (mGridFragment == null) {
                mGridFragment = (GridFragment) getSupportFragmentManager().findFragmentByTag("GridFragment");
            }
            getSupportFragmentManager()
                    .popBackStack();
        } else {
            inPreview = true;
            mBackButton.setVisibility(View.VISIBLE);
            mDiscardButton.setVisibility(View.GONE);
        }
        setCheckBoxVisible(isPreview, position);
    }

    private void setCheckBoxVisible(boolean isShow, int position) {
        // Position 0 is the original photo, which cannot be selected for export, so it gets no
        // checkbox.
        if (isShow && position != 0) {
            mCheckBox.setVisibility(View.VISIBLE);
        } else {
            mCheckBox.setVisibility(View.GONE);
        }
    }

    private void updateInfo(int position) {
        // Does nothing before detection has produced a list.
        if (mTitle == null || mAiCropDataList == null || mCheckBox == null) {
            Log.e(TAG, "updateInfo error!");
            return;
        }
        if (position == 0) {
            mTitle.setText(R.string.auto_crop_origin_photo);
            return;
        }
        // Pager position p maps to list index p - 1, so position 3 shows the third crop.
        AICropData item = (AICropData) mAiCropDataList.get(position - 1);
        mTitle.setText(item.getName());
        mTitle.setContentDescription(item.getTalkbackName());
        mCheckBox.setChecked(item.isNeedExport());
        // The listener is replaced on each page so it always updates the item currently shown:
        // first the shared counter, then the item's export flag.
        mCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = mCheckBox.isChecked();
                changeOnCheckbox(isChecked);
                item.setNeedExport(isChecked);
            }
        });
    }

    @Override
    public void viewPagerOnPageSelect(int position) {
        setCheckBoxVisible(true, position);
        updateInfo(position);
        this.currentPosition = position;
    }

    @Override
    public void changeOnCheckbox(boolean isChecked) {
        // Adds or removes one from the selection count and rebuilds the hint and its accessibility
        // text the same way as onAutoCropDetected. With 2 selected, unchecking gives 1 and save
        // stays enabled; unchecking again gives 0 and save is disabled. As an interface callback
        // it can also be called from outside this class.
        selectedCount = isChecked ? selectedCount + 1 : selectedCount - 1;
        mSelectTextView.setText(mActivity.getString(R.string.auto_crop_selection_hint,
                selectedCount, mTotalCount));
        Object[] contentDescriptionArgs = new Object[2];
        contentDescriptionArgs[0] = getResources().getQuantityString(R.plurals.talkback_selection_numerator,
                selectedCount, selectedCount);
        contentDescriptionArgs[1] = getResources().getQuantityString(R.plurals.talkback_selection_denominator,
                mTotalCount, mTotalCount);
        mSelectTextView.setContentDescription(mActivity.getString(R.string.talkback_auto_crop_selection_hint,
                contentDescriptionArgs));
        setSaveButtonEnable(selectedCount > 0);
    }

    @Override
    public void clickOnRecyclerView(View view, int position) {
        // The tapped item's image view and its transition name become the shared element into the
        // pager.
        ImageView shareView = view.findViewById(R.id.image_item);
        final String transitionName = ViewCompat.getTransitionName(shareView);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(FRAGMENT_KEY_AI_CROP_LIST, (ArrayList<? extends Parcelable>) mAiCropDataList);
        bundle.putString(FRAGMENT_KEY_TRANSITION_NAME, transitionName);
        Fragment pagerFragment = new PagerFragment();
        pagerFragment.setArguments(bundle);
        // Reordering is allowed so the shared-element transition can run. The pager replaces the
        // grid and is added to the back stack, so popBackStack in switchBtwPreviewAndMain brings
        // the grid back.
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .addSharedElement(shareView, transitionName)
                .replace(R.id.fragment_container, pagerFragment, "PagerFragment")
                .addToBackStack(null)
                .commitAllowingStateLoss();
        switchBtwPreviewAndMain(true, position);
        this.currentPosition = position;
        // Recorded so the save tracking can report whether the preview was opened.
        mHaveCheckedPagerFragment = true;
        updateInfo(position);
    }

}
