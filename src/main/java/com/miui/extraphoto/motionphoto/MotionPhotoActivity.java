/*
 * Loads a motion photo, decodes its embedded video into frames, and lets the attached fragment
 * save one frame as a JPEG, export a GIF, or save the video, then returns the result to the
 * caller. After the permission check, resolveIntent hands the source to PhotoManager; its async
 * extraction calls mExtraPhotoListener, which starts VideoFrameManager decoding and runs the enter
 * transition or goes straight to performAfterTransition. Decode callbacks record the media format
 * and the origin frame index, which the save and display paths read later. Each save action shows
 * a progress dialog and ends in setResultAndFinish or saveFailAndFinish, and both of those go
 * through onActivityFinish. An inner controller plays the embedded video while the preview is held
 * down.
 */
package com.miui.extraphoto.motionphoto;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.transition.Transition;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.miui.extraphoto.common.BaseActivity;
import com.miui.extraphoto.common.compat.ActivityCompat;
import com.miui.extraphoto.common.compat.WindowCompat;
import com.miui.extraphoto.common.manager.BrightnessManager;
import com.miui.extraphoto.common.permission.PermissionCheckHelper;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.transition.SimpleTransitionListener;
import com.miui.extraphoto.common.transition.TransitionManager;
import com.miui.extraphoto.common.transition.TransitionPatching;
import com.miui.extraphoto.common.utils.LinearMotorHelper;
import com.miui.extraphoto.common.utils.OrientationCheckHelper;
import com.miui.extraphoto.common.utils.ToastUtils;
import com.miui.extraphoto.motionphoto.codec.YUVData;
import com.miui.extraphoto.motionphoto.core.repick.RePickerFragment;
import com.miui.extraphoto.motionphoto.gifmaker.FromYuvGifMaker;
import com.miui.extraphoto.motionphoto.manager.MotionPhotoColoSpaceManager;
import com.miui.extraphoto.motionphoto.manager.PhotoManager;
import com.miui.extraphoto.motionphoto.manager.SelectionManager;
import com.miui.extraphoto.motionphoto.manager.VideoFrameManager;
import com.miui.extraphoto.motionphoto.widget.GalleryVideoView;
import com.miui.extraphoto.motionphoto.widget.PreviewView;

import java.io.File;

import miuix.appcompat.app.ProgressDialog;

/**
 * Serves as the ViewInterface that the fragment drives through the do* methods, and as the
 * permission callback that starts loading.
 */
public class MotionPhotoActivity extends BaseActivity
        implements ViewInterface, PermissionCheckHelper.PermissionCheckCallback {

    private static final String TAG = "MotionPhotoActivity";
    private PhotoManager mPhotoManager;
    private VideoFrameManager mVideoFrameManager;
    private SelectionManager mSelectionManager;

    private PreviewView mPreviewView;
    private ImageView mTransitionView;
    private View mMenuView;

    /**
     * Set by addFragment. It gets the first look at every touch event and back press, and it is
     * told when the activity starts finishing.
     */
    private MotionPhotoFragment mCurrentFragment;

    private ProgressDialog mProgressDialog;

    /**
     * Holds the long-press video playback controller, which is built in init after mPreviewView is
     * found and is paused in onPause.
     */
    private MotionPhotoPlayController mMotionPhotoManager;

    private TransitionManager mTransitionManager;
    private BrightnessManager mBrightnessManager;

    /**
     * Becomes true once onActivityFinish starts. The surface-ready callback checks it so it does
     * not hide the exit image, and isFinish() exposes it to the fragment.
     */
    private boolean mIsFinish = false;

    /**
     * Becomes true in performAfterTransition. Until then the one-argument onActivityFinish does
     * nothing, so back, exit and save-failure requests made during loading are dropped.
     */
    private boolean mEnterTransitionFinish = false;

    private TransitionPatching mTransitionPatching = new TransitionPatching();

    /**
     * Elapsed-realtime timestamp taken in onCreate. setResultAndFinish subtracts it to report how
     * long the user spent before saving.
     */
    private long mEnterTime;

    /**
     * Stays -1 until decoding ends. It then holds the index of the frame whose presentation time
     * matches the origin photo, which performAfterTransition uses to show that frame.
     */
    private int mOriginIndex = -1;
    /**
     * Stays null until the decoder reports a format. It is passed to the GIF export and the frame
     * save.
     */
    private MediaFormat mMediaFormat;
    /**
     * Keeps the extracted display bitmap from extraction until performAfterTransition hands it to
     * the preview, and is then cleared.
     */
    private Bitmap mDisplayBitmap;
    /**
     * Runs when async extraction finishes. On success it starts decoding before the enter
     * transition, so frames decode while the animation plays. On failure it finishes the activity.
     */
    private PhotoManager.ExtraPhotoListener mExtraPhotoListener = new PhotoManager.ExtraPhotoListener() {
        @Override
        public void onExtraPhotoDone(boolean success, Bitmap displayBitmap) {
            if (success) {
                startDecode();
                // Turns on wide-color handling in the preview when the extracted bitmap's color
                // space is wide gamut.
                mPreviewView.configWcg(displayBitmap.getColorSpace().isWideGamut());
                mDisplayBitmap = displayBitmap;
                mTransitionView.setImageBitmap(displayBitmap);
                // With no configured transition, the post-transition setup runs at once.
                if (mTransitionManager.hasTransition()) {
                    mTransitionManager.startTransition(mEnterListener);
                } else {
                    performAfterTransition();
                }
            } else {
                Log.e(TAG, "extract photo failed!");
                finish();
            }
        }
    };

    private Transition.TransitionListener mEnterListener = new SimpleTransitionListener() {
        @Override
        public void onTransitionEnd(Transition transition) {
            // Removes itself so the setup runs once even if the transition is reused.
            transition.removeListener(this);
            performAfterTransition();
        }
    };

    /**
     * Registered in init. Frame data goes to the other registered receivers, such as the selection
     * manager and the fragment, so per-frame handling here is empty.
     */
    private VideoDecodeReceiver mVideoDecodeReceiver = new VideoDecodeReceiver() {
        @Override
        public void onStartDecode(VideoFrameManager.FrameSize frameSize) {
            mPreviewView.setFrameSize(frameSize);
        }

        @Override
        public void onFrameDecode(int number, YUVData data) {

        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            Log.d(TAG, "onFormatChanged");
            mMediaFormat = format;
            mPreviewView.setFormat(format);
        }

        @Override
        public void onDecodeEnd() {
            Log.d(TAG, "onDecodeEnd");
            // Works because startDecode registered the origin presentation time as a mapping
            // before decoding began.
            mOriginIndex = mVideoFrameManager.getIndexByPresentationTimeUs(mPhotoManager.getOriginPresentationTimeUs());
        }

    };

    private PreviewView.SurfaceReadyListener mSurfaceReadyListener = new PreviewView.SurfaceReadyListener() {
        @Override
        public void onSurfaceReady() {
            // The surface callback may arrive off the UI thread, so the view change is posted to
            // it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "mSurfaceReadyListener onSurfaceReady mIsFinish=" + mIsFinish);
                    if (mIsFinish) {
                        return;
                    }
                    // Hides the static image once the preview surface can draw, unless an exit has
                    // already made that image visible again.
                    mTransitionView.setVisibility(View.INVISIBLE);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Configures transition mode before super.onCreate, passing whether this is a recreation.
        Log.e(TAG, "This ensure version is right");
        WindowCompat.setCutoutModeShortEdges(getWindow());
        mTransitionManager = new TransitionManager(this);
        mTransitionManager.tryConfigTransitionMode(savedInstanceState != null);
        // Passing null stops the base activity from restoring saved fragments, so addFragment does
        // not create a duplicate RePickerFragment.
        super.onCreate(null);
        setContentView(R.layout.motion_photo_activity_main);
        init();
        // Loading continues in onCheckPermissionSucceed, which resolves the intent.
        checkPermission();
        initScreenBrightness();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        mEnterTime = SystemClock.elapsedRealtime();
        MotionPhotoTrackingUtil.trackEnter();
        mTransitionPatching.initEnterTransitionClear(this);
    }

    /**
     * Order matters: views and managers must exist before addFragment, because onAttachFragment
     * hands them to the fragment, and mPreviewView must exist before MotionPhotoPlayController
     * sets its touch listener.
     */
    private void init() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mPreviewView = findViewById(R.id.preview_view);
        mTransitionView = findViewById(R.id.transition_view);
        mMenuView = findViewById(R.id.menu_view);

        TextView mTitle = findViewById(R.id.title);
        mTitle.setText(R.string.motion_photo_re_pick_title);

        mPreviewView.setSurfaceReadyListener(mSurfaceReadyListener);
        mPhotoManager = new PhotoManager(mExtraPhotoListener);
        mVideoFrameManager = new VideoFrameManager();
        mSelectionManager = new SelectionManager(this, mPhotoManager);

        mVideoFrameManager.addVideoDecodeReceiver(mVideoDecodeReceiver);
        // The selection manager also receives decode events alongside the activity's own receiver.
        mVideoFrameManager.addVideoDecodeReceiver(mSelectionManager);
        mMotionPhotoManager = new MotionPhotoPlayController();
        addFragment();
        setupMenuViewHeight();
    }

    private void addFragment() {
        mCurrentFragment = new RePickerFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.menu_view, mCurrentFragment);
        fragmentTransaction.commit();
        // Running the transaction immediately makes onAttachFragment run now, while the managers
        // are already set.
        fragmentManager.executePendingTransactions();
    }

    /**
     * A brightness manager exists only when the intent carries a brightness above zero. The
     * default of -1 leaves it null, which the lifecycle methods check for.
     */
    private void initScreenBrightness() {
        Intent intent = getIntent();

        if (intent != null) {
            float screenBrightness = intent.getFloatExtra("extra_screen_brightness", -1);
            if (screenBrightness > 0) {
                mBrightnessManager = new BrightnessManager(this, screenBrightness);
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        setupMenuViewHeight();
    }

    /**
     * Uses a smaller menu height in multi-window mode when the device cannot change orientation,
     * and the regular menu height otherwise.
     */
    private void setupMenuViewHeight() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mMenuView.getLayoutParams();
        if (isInMultiWindowMode() && !OrientationCheckHelper.isSupportOrientationChange(this)) {
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.motion_photo_small_menu_height);
        } else {
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.menu_height);
        }
        mMenuView.setLayoutParams(layoutParams);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Gives the fragment the preview and the three managers. A fragment that also receives
        // decode events is registered with the frame manager.
        if (fragment instanceof MetaDataProviderAttachable) {
            MetaDataProviderAttachable attachable = (MetaDataProviderAttachable) fragment;
            attachable.attachDisplay(mPreviewView);
            attachable.attachPhotoProvider(mPhotoManager);
            attachable.attachVideoFrameProvider(mVideoFrameManager);
            attachable.attachSelectionProvider(mSelectionManager);
        }
        if (fragment instanceof VideoDecodeReceiver) {
            mVideoFrameManager.addVideoDecodeReceiver((VideoDecodeReceiver) fragment);
        }
    }

    private void resolveIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        // An intent that yields no Storage source ends the activity before any extraction starts.
        Storage fromIntent = Storage.fromIntent(intent);
        if (fromIntent == null) {
            finish();
            Log.e(TAG, "resolveIntent: source is null");
            return;
        }
        setSource(fromIntent);
    }

    private void setSource(Storage source) {
        mPhotoManager.setSource(source);
        // Results arrive asynchronously in mExtraPhotoListener.
        mPhotoManager.extractPhotoParamsAsync();
    }

    /**
     * The video follows the photo in the same source, so decoding starts at the video offset and
     * runs to the end. For example, a total of 5,000,000 bytes with an offset of 3,000,000 decodes
     * 2,000,000 bytes from byte 3,000,000.
     */
    private void startDecode() {
        mVideoFrameManager.setSource(mPhotoManager.getSource());
        int videoLength = (int) (mPhotoManager.getTotalLength() - mPhotoManager.getVideoOffset());
        int videoOffset = (int) mPhotoManager.getVideoOffset();
        // Registers the selected and origin presentation times so that each can later be turned
        // into a frame index.
        mVideoFrameManager.addPresentationTimeMapping(mPhotoManager.getSelectPresentationTimeUs());
        mVideoFrameManager.addPresentationTimeMapping(mPhotoManager.getOriginPresentationTimeUs());
        mVideoFrameManager.startDecode(videoLength, videoOffset);
    }

    /**
     * Marks the enter phase as done, which enables exits, and shows the preview. The posted step
     * runs after layout and shows the origin frame right away if decoding has already set
     * mOriginIndex.
     */
    private void performAfterTransition() {
        Log.d(TAG, "performAfterTransition");
        recordEnterTransitionEndTime();
        mEnterTransitionFinish = true;
        mPreviewView.setVisibility(View.VISIBLE);
        mPreviewView.post(new Runnable() {
            @Override
            public void run() {
                mPreviewView.setOriginDisplay(mDisplayBitmap);
                if (mOriginIndex != -1) {
                    Log.e(TAG, "decode already finish, need to show default anchor frame");
                    mPreviewView.displayYuvData(mVideoFrameManager.getDataByIndex(mOriginIndex));
                }
                // Drops the bitmap reference once the preview holds it.
                mDisplayBitmap = null;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mCurrentFragment == null) {
            return super.dispatchTouchEvent(ev);
        }
        // If the fragment consumes the event, the activity's normal dispatch is skipped.
        return mCurrentFragment.dispatchTouchEvent(ev) || super.dispatchTouchEvent(ev);
    }

    @Override
    public void notifyExit() {
        MotionPhotoTrackingUtil.trackCancel();
        // The transition manager decides whether the exit animates. The exit is ignored until the
        // enter transition has finished.
        onActivityFinish(mTransitionManager.updateIsDoTransition());
    }

    @Override
    public void doExportGif() {
        showSavingDialog(R.string.motion_photo_save_gif_ing);
        // Exports the decoded frames using the last reported format. On success the GIF directory
        // is returned as image/gif, and on failure a toast is shown before finishing.
        mPhotoManager.doExportGif(mVideoFrameManager, this, mMediaFormat, new FromYuvGifMaker.OnMakeCompleteListener() {
            @Override
            public void onMakeComplete(boolean success, String dirPath) {
                if (success) {
                    setResultAndFinish(dirPath, "image/gif", null);
                } else {
                    saveFailAndFinish();
                }
            }
        });
    }

    @Override
    public void doRePickCover(int index, boolean simpleSelection) {
        showSavingDialog(R.string.motion_photo_save_image_ing);
        // Looks up the decoded frame at the fragment's index and saves it as the new JPEG result.
        // The saved first-frame bitmap then becomes the exit image.
        YUVData data = mVideoFrameManager.getDataByIndex(index);
        mPhotoManager.doSaveFrame(data, false, this, mMediaFormat, new PhotoManager.PhotoSaveListener() {
            @Override
            public void onPhotoSaved(boolean success, String dirPath, Bitmap firstFrame) {

                if (success) {
                    setResultAndFinish(dirPath, "image/jpeg", firstFrame);
                } else {
                    saveFailAndFinish();
                }
            }
        });
    }

    private void saveFailAndFinish() {
        ToastUtils.makeText(getApplicationContext(), R.string.motion_photo_save_fail);
        MotionPhotoTrackingUtil.trackSaveFail();
        // Uses the gated finish path, so a failure before the enter transition ends does not close
        // the activity.
        onActivityFinish(false);
    }

    @Override
    public void doSaveVideo() {
        showSavingDialog(R.string.motion_photo_save_video_ing);
        mPhotoManager.doSaveVideo(this, new PhotoManager.VideoSaveListener() {
            @Override
            public void onVideoSaved(boolean success, String path) {
                if (success) {
                    setResultAndFinish(path, "video/mp4", null);
                } else {
                    saveFailAndFinish();
                }
            }
        });
    }

    @Override
    public boolean isFinish() {
        return mIsFinish;
    }

    /**
     * Returns the saved file as a file URI with its MIME type, then finishes. A GIF exits with the
     * display matrix from the intent. A video never animates: for "video/mp4", doTransition is
     * false and the activity just finishes.
     */
    public void setResultAndFinish(String resultSource, String resultType, Bitmap result) {
        Intent data = new Intent();
        data.setDataAndType(Uri.fromFile(new File(resultSource)), resultType);
        data.putExtra("extra_photo_edit_type", "extra_photo_editor_type_re_pick");
        data.putExtra("media_inserted", true);
        setResult(RESULT_OK, data);

        boolean isGif = TextUtils.equals(resultType, "image/gif");
        Matrix matrix = isGif ? getGifDisplayMatrix() : null;
        boolean isVideo = TextUtils.equals(resultType, "video/mp4");
        boolean doTransition = !isVideo && mTransitionManager.updateIsDoTransition();
        MotionPhotoTrackingUtil.trackSave(SystemClock.elapsedRealtime() - mEnterTime, resultType);
        onActivityFinish(doTransition, isGif, matrix, result);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mBrightnessManager != null) {
            mBrightnessManager.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBrightnessManager != null) {
            mBrightnessManager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBrightnessManager != null) {
            mBrightnessManager.onPause();
        }
        // Leaving the screen stops any long-press playback and returns to the preview.
        if (mMotionPhotoManager != null) {
            mMotionPhotoManager.onPause();
        }
        if (mTransitionManager != null) {
            // Cancels an enter transition that is still running when the activity pauses.
            mTransitionManager.cancelEnterTransition();
        }
    }

    private void dismissSavingDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Releases each manager under a null check, because onDestroy can run before init has created
     * them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissSavingDialog();
        if (mPhotoManager != null) {
            mPhotoManager.release();
        }

        if (mPreviewView != null) {
            mPreviewView.release();
        }

        if (mVideoFrameManager != null) {
            // A release failure here is logged so the transition, selection and color-space
            // cleanup that follows still runs.
            try {
                mVideoFrameManager.release();
            } catch (Exception e) {
                Log.d(TAG, "onDestroy mVideoFrameManager release exception", e);
            }
        }

        if (mTransitionManager != null) {
            mTransitionManager.onDestroy();
        }

        if (mSelectionManager != null) {
            mSelectionManager.release();
        }

        // Resets the shared color-space state so the next launch starts fresh.
        MotionPhotoColoSpaceManager.INSTANCE.reset();

        if (mTransitionView != null)
            mTransitionView.setImageBitmap(null);

        mTransitionPatching.onActivityDestroy(this);
        mTransitionPatching.clearAnimationHandler();
    }

    @Override
    public void onBackPressed() {
        // The fragment can consume back presses; otherwise back is treated as an exit.
        if (mCurrentFragment.onBackPressed()) {
            return;
        }
        notifyExit();
    }

    /**
     * Ignored until the enter transition has finished, then finishes with the default animation
     * setting, no matrix and no replacement image.
     */
    private void onActivityFinish(boolean doTransition) {
        if (!mEnterTransitionFinish) {
            return;
        }
        onActivityFinish(doTransition, true, null, null);
    }

    private void showSavingDialog(int idString) {
        mProgressDialog.setMessage(getString(idString));
        mProgressDialog.show();
    }

    /**
     * Returns a Matrix only when the intent carries exactly 9 floats, which is a full 3x3 matrix;
     * otherwise it returns null.
     */
    private Matrix getGifDisplayMatrix() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        float[] matrixValues = intent.getFloatArrayExtra("extra_gif_display_matrix");
        Matrix gifDisplayMatrix = null;
        if (matrixValues != null && matrixValues.length == 9) {
            gifDisplayMatrix = new Matrix();
            gifDisplayMatrix.setValues(matrixValues);
        }
        return gifDisplayMatrix;
    }

    /**
     * Switches the display back to the static transition image, using firstFrame when one is
     * given, and hides the preview. The finish step is posted so it runs after this view change is
     * laid out.
     */
    private void onActivityFinish(boolean doTransition, boolean finishAfterAnimation, Matrix matrix, Bitmap firstFrame) {
        mIsFinish = true;
        if (firstFrame != null) {
            mTransitionView.setImageBitmap(firstFrame);
        }
        mCurrentFragment.onActivityFinish();
        mTransitionView.setVisibility(View.VISIBLE);
        mPreviewView.setVisibility(View.GONE);
        Runnable finishPerform = () -> {
            dismissSavingDialog();
            // Without a configured transition, or when no animation is requested, the activity
            // simply finishes.
            if (doTransition && mTransitionManager.hasTransition()) {
                mTransitionManager.onExit(finishAfterAnimation, matrix, true);
                mPreviewView.postDelayed(() -> {
                    // The exit animation starts first, and the activity finishes after
                    // delayExitTransitionTime.
                    ActivityCompat.finishAfterTransition(this);
                }, delayExitTransitionTime());
            } else {
                finish();
            }
        };
        mTransitionView.post(finishPerform);
    }

    @Override
    public void finishAfterTransition() {
        // Falls back to a plain finish when no shared transition is configured, instead of the
        // framework's transition finish.
        if (!mTransitionManager.hasTransition()) {
            finish();
            return;
        }
        super.finishAfterTransition();
    }

    /**
     * Attaches the transition target views before resolveIntent, so the views are attached by the
     * time the extraction result can start a transition.
     */
    @Override
    public void onCheckPermissionSucceed(boolean isSucceed) {
        super.onCheckPermissionSucceed(isSucceed);
        mTransitionManager.attachPhotoView(mTransitionView);
        mTransitionManager.attachMenuView(mMenuView);
        mTransitionManager.attachUselessView(findViewById(R.id.useless_view));
        mTransitionManager.postActivityCreate();
        resolveIntent();
    }

    /**
     * Plays the embedded video in a GalleryVideoView layered over the preview while the preview is
     * held, and restores the preview when playback ends or fails.
     */
    private class MotionPhotoPlayController {

        private FrameLayout mVideoViewContainer;
        private GalleryVideoView mVideoView;

        MotionPhotoPlayController() {
            mVideoViewContainer = findViewById(R.id.layout_video_view_container);
            mPreviewView.setOnTouchListener(mOnImageTouchListener);
        }

        /**
         * Fades the preview out over 300 ms after a 150 ms delay, and resumes the paused video at
         * the same 150 ms mark so the video shows through the fade.
         */
        private void previewToVideo() {

            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setStartOffset(150L);
            animation.setDuration(300L);
            mPreviewView.startAnimation(animation);
            mVideoView.postDelayed(actionPlayVideo, 150L);

        }

        private Runnable actionPlayVideo = new Runnable() {
            @Override
            public void run() {
                if (mVideoView == null)
                    return;
                mVideoView.start();
                // Uses linear-motor haptics when that flag reports support, and the standard
                // virtual-key feedback otherwise.
                if ((Boolean) LinearMotorHelper.LINEAR_MOTOR_SUPPORTED.get(null)) {
                    LinearMotorHelper.performHapticFeedback(mVideoViewContainer, LinearMotorHelper.HAPTIC_POPUP_NORMAL, LinearMotorHelper.HAPTIC_BOUNDARY_TIME);
                } else {
                    mVideoViewContainer.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            }
        };


        /**
         * Creates a new video view for each long press. Completion and errors both return to the
         * preview.
         */
        private void prepareAndPlay() {
            mVideoView = new GalleryVideoView(getApplicationContext());
            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "Motion photo play success");
                    stopPlayback();
                }
            });
            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "Motion photo play error");
                    stopPlayback();
                    return false;
                }
            });
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Skips a prepare that arrives after removeVideoView has cleared the view.
                    if (mVideoView == null)
                        return;
                    // Starting and then pausing shows the first frame before previewToVideo starts
                    // the fade and resumes playback.
                    mVideoView.start();
                    mVideoView.pause();
                    previewToVideo();
                }
            });
            mVideoView.setVolume(1.0F);
            mVideoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // Plays the part of the source that follows the video offset.
            mVideoView.setVideoFileSource(mPhotoManager.getSource(), mPhotoManager.getTotalLength() - mPhotoManager.getVideoOffset());
            mVideoViewContainer.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            mVideoViewContainer.addView(mVideoView, lp);
        }

        private void stopPlayback() {
            videoToPreview();
        }

        private void videoToPreview() {
            mPreviewView.clearAnimation();
            mPreviewView.setVisibility(View.VISIBLE);
            removeVideoView();

        }

        /**
         * Stops playback, removes the view, cancels a pending play runnable and clears the
         * listeners. Clearing mVideoView lets the next long press build a new player.
         */
        private void removeVideoView() {
            if (mVideoView == null)
                return;
            if (mVideoView.isPlaying()) {
                mVideoView.stopPlayback();
            }
            mVideoViewContainer.setVisibility(View.GONE);
            mVideoViewContainer.removeAllViews();
            mVideoView.removeCallbacks(actionPlayVideo);
            mVideoView.setOnCompletionListener(null);
            mVideoView.setOnErrorListener(null);
            mVideoView.setOnPreparedListener(null);
            mVideoView = null;

        }

        // Holding the preview plays the video; releasing it returns to the preview.
        View.OnTouchListener mOnImageTouchListener = new View.OnTouchListener() {
            private Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new press is ignored while a video view still exists.
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        && mVideoView != null) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A press schedules playback after 300 ms. Releasing earlier, for example
                        // at 200 ms, cancels it, so prepareAndPlay never runs.
                        checkLongPress();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release or cancel always returns to the preview and cancels any pending
                        // long press.
                        stopPlayback();
                        removeCheckLongPress();
                        return true;
                    default:
                        return true;
                }
            }

            private Runnable performLongPress = new Runnable() {
                @Override
                public void run() {
                    prepareAndPlay();
                }
            };

            private void checkLongPress() {
                handler.postDelayed(performLongPress, 300L);
            }

            private void removeCheckLongPress() {
                handler.removeCallbacks(performLongPress);
            }
        };

        public void onPause() {
            videoToPreview();
        }
    }
}
