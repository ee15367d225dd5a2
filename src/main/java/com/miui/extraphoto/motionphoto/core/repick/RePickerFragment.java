/*
 * Backs the screen where the user picks a new cover frame from a motion photo's video. Decoder
 * callbacks feed frames to the MenuView strip. Once the strip reports its initial progress, the
 * original frame's index is resolved and marked. Indices from the SelectionProvider are added as
 * suggested points. While scrubbing, each selected frame is shown on the IDisplay, and landing on
 * the original or a suggested index brings up a tip and haptic feedback. The save dialog's actions
 * only run once decoding has ended.
 */
package com.miui.extraphoto.motionphoto.core.repick;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.extraphoto.common.utils.LinearMotorHelper;
import com.miui.extraphoto.common.utils.anim.FolmeUtil;
import com.miui.extraphoto.common.widget.ListDialogFragment;
import com.miui.extraphoto.motionphoto.IDisplay;
import com.miui.extraphoto.motionphoto.MetaDataProviderAttachable;
import com.miui.extraphoto.motionphoto.MotionPhotoFragment;
import com.miui.extraphoto.motionphoto.PhotoInfoProvider;
import com.miui.extraphoto.motionphoto.R;
import com.miui.extraphoto.motionphoto.SelectionProvider;
import com.miui.extraphoto.motionphoto.VideoDecodeReceiver;
import com.miui.extraphoto.motionphoto.VideoFrameProvider;
import com.miui.extraphoto.motionphoto.codec.YUVData;
import com.miui.extraphoto.motionphoto.manager.VideoFrameManager;
import com.miui.extraphoto.motionphoto.preference.MotionPhotoPref;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.ProgressDialog;

public class RePickerFragment extends MotionPhotoFragment implements MetaDataProviderAttachable, VideoDecodeReceiver {
    private static final String TAG = "RePickerFragment";

    /**
     * Reusable scratch rectangles: a MenuView rect is written into mRect, then copied to mRectF
     * for MenuPointView, both when the original is placed and when suggestions are added.
     */
    private RectF mRectF = new RectF();
    private Rect mRect = new Rect();

    private PhotoInfoProvider mPhotoInfoProvider;
    private VideoFrameProvider mVideoFrameProvider;
    private SelectionProvider mSelectionProvider;

    private MenuView mMenuView;
    private MenuPointView mMenuPointView;
    private View mSaveButton;
    private View mDiscardButton;

    private ProgressDialog mProgressDialog;
    private ListDialogFragment mSaveOptionDialog;

    private IDisplay mDisplay;

    private boolean mDecodeEnd = false;
    /**
     * mInterestedItems holds the original index plus every suggestion, and drives snapping
     * feedback; mSuggestedItems holds suggestions only and tells the re-pick call whether the
     * chosen frame was suggested.
     */
    private List<Integer> mInterestedItems = new ArrayList<>();
    private List<Integer> mSuggestedItems = new ArrayList<>();

    private boolean mInTouchMode = false;
    /**
     * True while the current frame sits on an interested index, so the exit path in
     * notifySelectInterested runs only once per departure.
     */
    private boolean mInSelectMode = false;

    /**
     * Stays -1 until onSelectProgressInit resolves it, and while it is negative the save button
     * stays disabled.
     */
    private int mOriginIndex = -1;

    private TipPopupWindow mTipPopupWindow;

    /**
     * Last frame chosen by scrubbing; it is redisplayed after touch-up and after a smooth scroll
     * ends.
     */
    private YUVData mCurrentData = null;

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.motion_photo_fragment_re_picker, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    private void init(View view) {
        mMenuView = view.findViewById(R.id.menu_view);
        mMenuPointView = view.findViewById(R.id.menu_point_view);
        mSaveButton = view.findViewById(R.id.save);
        mDiscardButton = view.findViewById(R.id.discard);

        mMenuView.setSelectChangeListener(mSelectChangeListener);
        mDiscardButton.setOnClickListener(mDiscardListener);
        mSaveButton.setOnClickListener(mSaveListener);
        mSaveButton.setEnabled(false);

        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setCancelable(false);

        // MenuView gets the providers as they are at this moment, so attachPhotoProvider and
        // attachVideoFrameProvider must have run before onViewCreated.
        mMenuView.setPhotoInfoProvider(mPhotoInfoProvider);
        mMenuView.setVideoFrameProvider(mVideoFrameProvider);

        mTipPopupWindow = new TipPopupWindow(getAppCompatActivity());

        FolmeUtil.setOKDiscardAnim(mSaveButton);
        FolmeUtil.setOKDiscardAnim(mDiscardButton);
    }

    /**
     * Each call that lands on an interested index highlights it again, shows a tip and vibrates.
     * The tip is "default" for the original index and "suggest" otherwise. Moving off only resets
     * the point view and the tip if select mode was on.
     */
    private void notifySelectInterested(int index) {
        boolean hasRecommend = isInterestedIndex(index);
        Log.d(TAG, "has recommend frame " + hasRecommend);
        if (hasRecommend) {
            mInSelectMode = true;
            mMenuPointView.notifySelectProgress(index);
            if (index == mOriginIndex) {
                showTip(R.string.motion_photo_toast_default);
            } else {
                showTip(R.string.motion_photo_toast_suggest);
            }
            LinearMotorHelper.performHapticFeedback(mMenuPointView, LinearMotorHelper.HAPTIC_MESH_NORMAL,
                    LinearMotorHelper.HAPTIC_BOUNDARY_SPATIAL);
        } else {
            if (mInSelectMode) {
                mInSelectMode = false;
                mMenuPointView.notifyDisableSelectMode();
                dismissTip();
            }
        }
    }

    private void refreshButtonStatus() {
        mSaveButton.setEnabled(mOriginIndex >= 0);
    }

    private SelectionProvider.SelectionListener mSelectionListener = new SelectionProvider.SelectionListener() {
        @Override
        public void onSelectionSuggest(int index, int recommendType, boolean suggest) {
            // The original index is already marked in onSelectProgressInit, so a suggestion for it
            // would add a duplicate point.
            if (index == mOriginIndex) {
                return;
            }

            if (suggest) {
                addSuggestPoint(index);
                // Re-checks the frame already on screen, so a suggestion that arrives while the
                // user rests on that frame is highlighted at once. This is skipped if select mode
                // is already on.
                if (mCurrentData != null && !mInSelectMode) {
                    notifySelectInterested(mCurrentData.index);
                }
            }
        }
    };
    private void addSuggestPoint(int index) {
        // The index becomes a progress value, then a rectangle in MenuView's strip. That rectangle
        // places the suggestion marker and an attach point on the strip.
        float progress = mVideoFrameProvider.getProgressByIndex(index);
        mMenuView.getSelectRectByProgress(mRect, progress);
        mRectF.set(mRect);
        mMenuPointView.addSuggestItem(mRectF, index);
        mInterestedItems.add(index);
        mSuggestedItems.add(index);
        mMenuView.addAttachItem(progress);
    }

    private void showTip(int resId) {
        Log.d(TAG, "showTip");
        mTipPopupWindow.show(resId, mMenuPointView);
    }

    private void dismissTip() {
        mTipPopupWindow.dismiss();
    }

    private boolean isInterestedIndex(int index) {
        for (Integer interestedItem : mInterestedItems) {
            // Comparing Integer with int unboxes, so this compares values, not references; the
            // scan is linear over the list.
            if (interestedItem == index) {
                return true;
            }
        }
        return false;
    }

    private boolean isSuggestedIndex(int index) {
        for (Integer suggestedItem : mSuggestedItems) {
            if (suggestedItem == index) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mMenuView != null) {
            mMenuView.release();
        }

        if (mTipPopupWindow != null) {
            mTipPopupWindow.dismiss();
        }

        if (mSaveOptionDialog != null) {
            mSaveOptionDialog.dismissSafely();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // mViewInterface comes from MotionPhotoFragment; clearing it and the providers drops links
        // to the host after detach.
        mViewInterface = null;
        mPhotoInfoProvider = null;
        mVideoFrameProvider = null;
        mDisplay = null;

        if (mSelectionProvider != null) {
            // Unhooks the listener so suggestions stop calling into a detached fragment.
            mSelectionProvider.setSelectionListener(null);
        }
    }

    @Override
    public void attachDisplay(IDisplay iDisplay) {
        mDisplay = iDisplay;
    }

    @Override
    public void attachPhotoProvider(PhotoInfoProvider photoInfoProvider) {
        mPhotoInfoProvider = photoInfoProvider;
    }

    @Override
    public void attachVideoFrameProvider(VideoFrameProvider videoFrameProvider) {
        mVideoFrameProvider = videoFrameProvider;
    }

    @Override
    public void attachSelectionProvider(SelectionProvider selectionProvider) {
        mSelectionProvider = selectionProvider;
        // Suggestions reach mSelectionListener from this call until onDetach clears it.
        selectionProvider.setSelectionListener(mSelectionListener);
    }

    @Override
    public void onStartDecode(VideoFrameManager.FrameSize frameSize) {
        // Frame size is ignored once the host reports it is finishing.
        if (mViewInterface.isFinish()) {
            return;
        }
        mMenuView.setFrameSize(frameSize);
    }

    @Override
    public void onFormatChanged(MediaFormat format) {
        Log.d(TAG, "onFormatChanged");
        mMenuView.setFormat(format);

    }

    @Override
    public void onFrameDecode(int index, YUVData frame) {
        mMenuView.appendFrameData(index, frame);
    }

    @Override
    public void onDecodeEnd() {
        mMenuView.notifyDecodeEnd();
        // The flag is set only after MenuView has been told, and it unlocks the save dialog
        // actions.
        mDecodeEnd = true;
    }

    @Override
    public void onActivityFinish() {
        if (mTipPopupWindow != null) {
            mTipPopupWindow.dismiss();
        }
        if (mSaveOptionDialog != null) {
            mSaveOptionDialog.dismissSafely();
        }
    }

    // 保存
    private DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Choices made before decoding finishes do nothing.
            if (!mDecodeEnd) {
                return;
            }
            // `which` is the row position in R.array.motion_photo_save_option: 0 re-picks the
            // cover at the strip's current index, 1 saves the video, 2 exports a GIF.
            if (which == 0) {
                int index = mMenuView.getCurrentIndex();
                mViewInterface.doRePickCover(index, isSuggestedIndex(index));
            } else if (which == 1) {
                mViewInterface.doSaveVideo();
            } else if (which == 2) {
                mViewInterface.doExportGif();
            }
        }
    };

    private MenuView.SelectChangeListener mSelectChangeListener = new MenuView.SelectChangeListener() {
        @Override
        public void onSelectProgressInit(float progress) {
            // Without a photo provider, mOriginIndex stays -1 and saving stays disabled.
            if (mPhotoInfoProvider == null) {
                return;
            }

            // The original photo's presentation time is mapped to a frame index. That index then
            // gives the progress and rectangle used to place the origin marker and attach point.
            mOriginIndex = mVideoFrameProvider.getIndexByPresentationTimeUs(mPhotoInfoProvider.getOriginPresentationTimeUs());

            float originProgress = mVideoFrameProvider.getProgressByIndex(mOriginIndex);
            mMenuView.getSelectRectByProgress(mRect, originProgress);
            mRectF.set(mRect);
            mMenuPointView.setOriginPosition(mRectF, mOriginIndex);
            mInterestedItems.add(mOriginIndex);
            mMenuView.addAttachItem(originProgress);
            mMenuPointView.notifySelectProgress(mOriginIndex);
            // The long-press tip is recorded in preferences and shown only once. It is shown as a
            // play tip, so the default tip just below is queued behind it, not shown over it.
            if (!MotionPhotoPref.hasShownLongTouchPlay(getContext())) {
                MotionPhotoPref.setShowLongTouchPlay(getContext());
                mTipPopupWindow.showPlayTip(R.string.motion_photo_toast_long_press_play, mMenuPointView);
            }
            showTip(R.string.motion_photo_toast_default);

            // The original frame becomes the current frame and is displayed, which starts the
            // screen in select mode on it.
            mCurrentData = mVideoFrameProvider.getDataByIndex(mOriginIndex);
            mDisplay.displayYuvData(mCurrentData);
            mInSelectMode = true;

            refreshButtonStatus();
        }

        @Override
        public void onSelectFrame(YUVData frame, float progress) {
            int index = frame.index;

            // The frame is displayed and stored before notifySelectInterested runs, so a
            // suggestion arriving later re-checks this frame's index.
            mDisplay.displayYuvData(frame);
            mCurrentData = frame;

            notifySelectInterested(index);
            refreshButtonStatus();
        }

        @Override
        public void onDown() {
            mInTouchMode = true;
        }

        @Override
        public void onSelectUp() {
            refreshButtonStatus();
            mInTouchMode = false;

            // Redisplays the last selected frame, replacing whatever the display showed during the
            // touch.
            if (mCurrentData != null) {
                mDisplay.displayYuvData(mCurrentData);
            }
        }

        @Override
        public void onScroll() {
        }

        @Override
        public void onSmoothScrollEnd() {
            if (mCurrentData != null) {
                mDisplay.displayYuvData(mCurrentData);
            }
        }
    };

    private View.OnClickListener mSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is built once and reused. The isAdded check keeps it from being shown
            // twice, and showAllowingStateLoss lets it open even after state has been saved.
            if (mSaveOptionDialog == null) {
                mSaveOptionDialog = new ListDialogFragment();
                mSaveOptionDialog.setItems(R.array.motion_photo_save_option, mOkListener);
                mSaveOptionDialog.setNegativeButton(R.string.motion_photo_cancel, null);
            }
            if (!mSaveOptionDialog.isAdded()) {
                mSaveOptionDialog.showAllowingStateLoss(getFragmentManager(), "SaveOptionDialog");
            }
        }
    };

    private View.OnClickListener mDiscardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tip is dismissed here too, so it does not stay on screen while the host exits.
            mViewInterface.notifyExit();
            if (mTipPopupWindow != null) {
                mTipPopupWindow.dismiss();
            }
        }
    };

}
