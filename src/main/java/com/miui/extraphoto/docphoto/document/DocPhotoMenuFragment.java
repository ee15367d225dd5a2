/*
 * Builds and drives the bottom menu of the document photo editor, which has three panels swapped
 * inside one container: the base enhancement list, the handwriting-removal panel and the crop
 * panel. mMode records which panel is active (0 base, 1 handwriting, 2 crop), and the save,
 * discard, back, compare and undo/redo handlers all branch on it. Taps on base items set effects
 * on the DocPhotoManager and request a preview, which sets mIsRendering. The DocPreviewCallback
 * then delivers the bitmap, clears that flag and finishes any pending return to the base panel.
 * attachDocPhoto must be called before the item handlers do anything, since they return early
 * while the manager is null.
 */
package com.miui.extraphoto.docphoto.document;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.extraphoto.common.utils.ScreenUtils;
import com.miui.extraphoto.common.utils.anim.FolmeUtil;
import com.miui.extraphoto.common.widget.AlertDialogFragment;
import com.miui.extraphoto.common.widget.BubbleSeekBar;
import com.miui.extraphoto.common.widget.BubbleToastView;
import com.miui.extraphoto.common.widget.RenderRecord;
import com.miui.extraphoto.common.widget.recyclerview.BlankDivider;
import com.miui.extraphoto.common.widget.recyclerview.OnItemClickListener;
import com.miui.extraphoto.common.widget.recyclerview.SimpleRecyclerViewMiuix;
import com.miui.extraphoto.docphoto.BaseFragment;
import com.miui.extraphoto.docphoto.BitmapCompareListener;
import com.miui.extraphoto.docphoto.R;
import com.miui.extraphoto.docphoto.iactivity.DocPhotoActivityInterface;
import com.miui.extraphoto.docphoto.ifragment.DocPhotoMenuFragInterface;
import com.miui.extraphoto.docphoto.manager.DocPhotoManager;
import com.miui.extraphoto.docphoto.manager.PhotoManager;
import com.miui.extraphoto.docphoto.preference.DocPhotoPref;
import com.miui.extraphoto.docphoto.ui.PaintSizePopupWindow;
import com.miui.extraphoto.docphoto.ui.ScreenAdaptationHelper;
import com.miui.extraphoto.docphoto.ui.SimpleSwitchView;
import com.miui.extraphoto.docphoto.ui.SlideSwitchButton;
import com.miui.extraphoto.docphoto.widget.UndoRedoCompareView;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcessJNI;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class DocPhotoMenuFragment extends BaseFragment<DocPhotoActivityInterface> implements DocPhotoMenuFragInterface {
    /**
     * The three panel roots are inflated once in onViewCreated and kept for the fragment's life;
     * switchView only removes and re-adds them to mContainer, so their child views and adapters
     * survive panel switches.
     */
    private View mBaseMenuView;
    private View mHandMenuView;
    private View mCropMenuView;

    private FrameLayout mContainer;

    private View mDiscardView;
    private View mSaveView;

    private BubbleToastView mBubbleToast;

    protected DocPhotoManager mDocPhotoManager;

    private SimpleRecyclerViewMiuix mRecyclerView;
    private List mEnhanceConfigs = new ArrayList<>();
    private EnhanceItemAdapter mAdapter;

    private SimpleRecyclerViewMiuix mHandRecyclerView;
    private List mHandConfigs = new ArrayList<>();
    private EnhanceItemAdapter mHandAdapter;

    private SimpleRecyclerViewMiuix mCropRecyclerView;
    private List mCropConfigs = new ArrayList<>();
    private EnhanceItemAdapter mCropAdapter;

    private SlideSwitchButton mSlideSwitchButton;
    private SimpleSwitchView mSimpleSwitchView;
    private UndoRedoCompareView mCompareView;
    /**
     * Index into mEnhanceConfigs of the base item whose on/off switch is currently shown; the
     * simple-switch handlers read the tag at this index to decide which effect to toggle.
     */
    private int mOuterSelection;

    private DocPreviewCallback mDocPreviewCallback;
    private BubbleSeekBar mSeekBar;
    private PaintSizePopupWindow mPaintSizePopupWindow;
    /**
     * Set by the save handler and checked in DocPreviewCallback.onRefresh, so that leaving the
     * handwriting or crop panel waits until the re-rendered preview has arrived.
     */
    private boolean mHandDetaching;
    private boolean mCropDetaching;
    private String mDefaultEffect;
    /**
     * Cleared when the user ticks the "no remind" box in the handwriting-off dialog; after that,
     * turning handwriting removal off skips the confirmation.
     */
    private boolean mIsShowHandwriteDialog = true;
    private boolean mIsHandBubbleToastShowing = false;

    /**
     * Crop panel taps map by adapter position to rotation, matching the order built in
     * refreshData: 0 is left_rotate, 1 is right_rotate. Other positions do nothing but still
     * report the click as handled.
     */
    private OnItemClickListener mOnCropItemListener = new OnItemClickListener() {
        @Override
        public boolean OnItemClick(RecyclerView parent, View view, int position) {
            if (mDocPhotoManager == null || mCropAdapter == null) {
                return false;
            }
            if (position == 0) {
                mViewInterface.getCropFragment().leftRotate();
            } else if (position == 1) {
                mViewInterface.getCropFragment().rightRotate();
            }
            return true;
        }
    };

    /**
     * Re-tapping the selected handwriting tool is ignored; otherwise the position itself (0
     * remove, 1 recover) is passed as the handwriting fragment's mode.
     */
    private OnItemClickListener mOnHandItemListener = new OnItemClickListener() {
        @Override
        public boolean OnItemClick(RecyclerView parent, View view, int position) {
            if (mDocPhotoManager == null || mHandAdapter == null) {
                return false;
            }
            if (mHandAdapter.getSelection() == position) {
                return false;
            }
            mHandAdapter.setSelection(position);
            mViewInterface.getHandwriteFragment().setMode(position);
            return true;
        }
    };

    /**
     * Base list handler. The dehandwrite item takes two taps: the first selects it and shows its
     * on/off switch, and a second tap while the effect is on opens the handwriting panel. The
     * effect item shows the three-way slide switch. The crop item opens the crop panel directly,
     * or asks first when handwriting edits exist. Every other item shows an on/off switch
     * reflecting the manager's current state for that tag.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public boolean OnItemClick(RecyclerView parent, View view, int position) {
            // The tag is read before the null checks, so the position must be a valid index into
            // mEnhanceConfigs.
            EnhanceConfig config = (EnhanceConfig) mEnhanceConfigs.get(position);
            String tag = config.mTag;

            if (mDocPhotoManager == null || mAdapter == null) {
                return false;
            }

            parent.smoothScrollToPosition(position);
            if (tag.equals("dehandwrite")) {
                // Entering the handwriting panel resets its controls, setting the brush slider
                // back to 50 (a paint size of 98 by getPaintSizeByProgress) and selecting the
                // first tool (remove).
                if (mOuterSelection == position && mDocPhotoManager.isDeHandwrite()) {
                    mViewInterface.attachHandwrite();
                    switchView(1);
                    mMode = 1;
                    mSeekBar.setCurrentProgress(50);
                    mHandAdapter.setSelection(0);
                } else {
                    if (mOuterSelection == position) {
                        return false;
                    }
                    showSimpleSwitch();
                    mSimpleSwitchView.setState(mDocPhotoManager.isDeHandwrite());
                    mOuterSelection = position;
                    mAdapter.setSelection(position);
                }
                return true;
            }

            // This check comes after the dehandwrite branch because that item must react to a
            // repeated tap, while every other item ignores one.
            if (mAdapter.getSelection() == position) {
                return false;
            }

            if (tag.equals("effect")) {
                showSlideSwitch();
                mOuterSelection = position;
            } else if (tag.equals("crop")) {
                // The crop branch returns before mOuterSelection and the adapter selection are
                // updated, so the base list keeps its previous highlight while the crop panel is
                // open.
                if (mDocPhotoManager.isHanded()) {
                    showEnterCropDialog();
                } else {
                    mViewInterface.attachCrop();
                    switchView(2);
                    mMode = 2;
                }
                return true;
            } else {
                showSimpleSwitch();
                mSimpleSwitchView.setState(mDocPhotoManager.isEffectOn(tag));
                mOuterSelection = position;
            }

            mAdapter.setSelection(position);
            return true;
        }
    };

    /**
     * The slide switch is blocked while a preview is rendering, so effect types cannot be changed
     * again until onRefresh clears mIsRendering.
     */
    private SlideSwitchButton.SlideSwitchListener mSlideSwitchListener = new SlideSwitchButton.SlideSwitchListener() {
        @Override
        public boolean enableSwitch() {
            return !mIsRendering;
        }

        // The tag is one of the keys given to setComponentData ("raw", "bin", "color") and is
        // handed straight to the manager as the enhance type before a preview is requested.
        @Override
        public void toSlideSwitch(String tag) {
            if (mDocPhotoManager == null) {
                return;
            }
            mViewInterface.dismissToast();
            mViewInterface.showProcessLoading();
            mDocPhotoManager.setEnhanceType(tag);
            mDocPhotoManager.preview();
            mIsRendering = true;
            updateCompare();
        }
    };

    /**
     * Both switch directions follow one sequence: drop any toast, show loading, toggle the effect,
     * request a preview, mark rendering and refresh the compare button. The dehandwrite item
     * additionally toggles the item's editable state.
     */
    private SimpleSwitchView.OnSwitchStateChangeListener mSimpleSwitchChangeListener = new SimpleSwitchView.OnSwitchStateChangeListener() {
        @Override
        public void onTurnOn() {
            if (mDocPhotoManager == null) {
                return;
            }
            String tag = ((EnhanceConfig) mEnhanceConfigs.get(mOuterSelection)).mTag;
            mViewInterface.dismissToast();
            mViewInterface.showProcessLoading();
            mDocPhotoManager.toggleEffect(tag);
            if (tag == "dehandwrite") {
                mAdapter.setEditable(mOuterSelection, true);
                // The hand-mode hint bubble is shown at most once per install, because the
                // preference is set straight after the first attempt.
                if (!DocPhotoPref.hasShownHandmodeBubble(getContext())) {
                    showHandBubbleToast();
                    DocPhotoPref.setShownHandmodeBubble(getContext());
                }
            }
            mDocPhotoManager.preview();
            mIsRendering = true;
            updateCompare();
        }

        @Override
        public void onTurnOff() {
            if (mDocPhotoManager == null) {
                return;
            }
            String tag = ((EnhanceConfig) mEnhanceConfigs.get(mOuterSelection)).mTag;
            if (tag == "dehandwrite") {
                // When handwriting edits exist, the toggle is deferred to the confirmation dialog;
                // that dialog either completes the toggle or puts the switch back on.
                if (mIsShowHandwriteDialog && mDocPhotoManager.isHanded()) {
                    showHandwriteOffDialog();
                    return;
                }
                mViewInterface.dismissToast();
                mViewInterface.showProcessLoading();
                mDocPhotoManager.toggleEffect(tag);
                mAdapter.setEditable(mOuterSelection, false);
                mDocPhotoManager.preview();
                mIsRendering = true;
                updateCompare();
            } else {
                mViewInterface.dismissToast();
                mViewInterface.showProcessLoading();
                mDocPhotoManager.toggleEffect(tag);
                mDocPhotoManager.preview();
                mIsRendering = true;
                updateCompare();
            }
        }
    };

    /**
     * True from each preview request until DocPreviewCallback.onRefresh delivers the bitmap.
     */
    private boolean mIsRendering;
    /**
     * Panel mode: 0 base, 1 handwriting, 2 crop; set together with switchView calls and read by
     * the save, discard, back and compare handlers.
     */
    private int mMode;

    /**
     * Registers the lazily created preview callback, so every preview requested later reaches
     * onRefresh, and sets the compare button's initial enabled state.
     */
    public void attachDocPhoto(DocPhotoManager photo) {
        mDocPhotoManager = photo;
        mDocPhotoManager.setPreviewCallback(getDocPreviewCallback());
        updateCompare();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments must carry a non-null EnhanceType under this key: a null enum in the
        // switch of slideIndex throws NullPointerException.
        DocumentProcess.EnhanceType enhanceType = (DocumentProcess.EnhanceType) bundle.getSerializable("menuFragment:selection");
        mDefaultEffect = slideIndex(enhanceType);
    }

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doc_photo_fragment_menu, container, false);
    }

    /**
     * Order matters here: the child views of all three panels are looked up before refreshData
     * builds their adapters, and the slide switch receives mDefaultEffect from onCreate as its
     * initial key.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContainer = (FrameLayout) view.findViewById(R.id.menu_container);

        mBaseMenuView = View.inflate(getActivity(), R.layout.doc_photo_base_menu_view, null);
        mHandMenuView = View.inflate(getActivity(), R.layout.doc_photo_hand_menu_view, null);
        mCropMenuView = View.inflate(getActivity(), R.layout.doc_photo_crop_menu_view, null);

        mDiscardView = view.findViewById(R.id.discard);
        mSaveView = view.findViewById(R.id.save);
        mBubbleToast = view.findViewById(R.id.bubble_toast);

        mSaveView.setOnClickListener(mSaveClickListener);
        mDiscardView.setOnClickListener(mDiscardClickListener);

        mContainer.addView(mBaseMenuView);
        mRecyclerView = (SimpleRecyclerViewMiuix) mBaseMenuView.findViewById(R.id.recycler_view);
        mSlideSwitchButton = (SlideSwitchButton) mBaseMenuView.findViewById(R.id.slide_switch);
        mSimpleSwitchView = (SimpleSwitchView) mBaseMenuView.findViewById(R.id.simple_switch);

        mHandRecyclerView = (SimpleRecyclerViewMiuix) mHandMenuView.findViewById(R.id.recycler_view);
        mSeekBar = (BubbleSeekBar) mHandMenuView.findViewById(R.id.seek_bar);

        mCropRecyclerView = (SimpleRecyclerViewMiuix) mCropMenuView.findViewById(R.id.recycler_view);

        mSlideSwitchButton.setVisibility(View.VISIBLE);
        mSlideSwitchButton.setComponentData(Arrays.asList(
                new SlideSwitchButton.ItemData("raw", R.string.doc_photo_enhance_none),
                new SlideSwitchButton.ItemData("bin", R.string.doc_photo_enhance_bin),
                new SlideSwitchButton.ItemData("color", R.string.doc_photo_enhance_color)
        ), mDefaultEffect);
        mSlideSwitchButton.setSlideSwitchListener(mSlideSwitchListener);
        mSimpleSwitchView.setOnSwitchStateChangeListener(mSimpleSwitchChangeListener);

        mSeekBar.setMaxProgress(100);
        mSeekBar.setCurrentProgress(50);
        mSeekBar.setProgressListener(mProgressListener);
        mSeekBar.setContentDescription(getString(R.string.doc_photo_enhance_handmode_remove));

        mCompareView = (UndoRedoCompareView) view.findViewById(R.id.undo_redo_compare);
        // The compare view starts with undo, redo and compare all disabled; setCompateEnable and
        // updateCompare enable them later.
        mCompareView.onMenuUpdated(false, false, false);
        mCompareView.setUndoRedoState(false);
        mCompareView.setBitmapCompareListener(mBitmapCompareListener);
        mCompareView.setRenderRecordListener(mRenderRecordListener);

        mPaintSizePopupWindow = new PaintSizePopupWindow(getActivity());
        refreshData();

        mRecyclerView.addItemDecoration(getBlankDivider());
        mHandRecyclerView.addItemDecoration(getBlankDivider());
        mCropRecyclerView.addItemDecoration(getBlankDivider());

        FolmeUtil.setNormalIconAnim(mSaveView);
        FolmeUtil.setNormalIconAnim(mDiscardView);
    }

    /**
     * List order fixes the positions the click handlers rely on: effect is always 0 and crop 1,
     * the undistortion and demoire pair follow only when the native library supports them, and
     * dehandwrite, when supported, is always last, which showHandBubbleToast assumes.
     */
    private void refreshData() {
        mEnhanceConfigs.add(EnhanceConfig.createEnhanceConfig("effect",
                R.drawable.ic_doc_photo_effects, R.string.doc_photo_enhance_effect));
        mEnhanceConfigs.add(EnhanceConfig.createEnhanceConfig("crop",
                R.drawable.ic_doc_photo_crop, R.string.doc_photo_enhance_crop));
        if (DocumentProcessJNI.isSupportMoer()) {
            mEnhanceConfigs.add(EnhanceConfig.createEnhanceConfig("undistortion",
                    R.drawable.ic_doc_photo_undestortion, R.string.doc_photo_enhance_undistortion_version4));
            mEnhanceConfigs.add(EnhanceConfig.createEnhanceConfig("demoire",
                    R.drawable.ic_doc_photo_moer, R.string.doc_photo_enhance_moer));
        }
        if (DocumentProcessJNI.isSupportHandwrite()) {
            mEnhanceConfigs.add(EnhanceConfig.createEnhanceConfig("dehandwrite",
                    R.drawable.ic_doc_photo_handwrite, R.string.doc_photo_enhance_dehandwrite));
        }
        mAdapter = new EnhanceItemAdapter(getAppCompatActivity(), mEnhanceConfigs, null, 0);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(mOnItemClickListener);

        // The two handwriting tools' positions 0 and 1 become the mode values passed to setMode.
        mHandConfigs.add(EnhanceConfig.createEnhanceConfig("remove",
                R.drawable.ic_doc_photo_remove, R.string.doc_photo_handwrite_remove,
                true, R.raw.lottie_remove_configable_indicator));
        mHandConfigs.add(EnhanceConfig.createEnhanceConfig("recover",
                R.drawable.ic_doc_photo_recover, R.string.doc_photo_handwrite_recover, true,
                R.raw.lottie_recover_configable_indicator));
        mHandAdapter = new EnhanceItemAdapter(getAppCompatActivity(), mHandConfigs, null, 0);
        mHandRecyclerView.setAdapter(mHandAdapter);
        mHandAdapter.setOnItemClickListener(mOnHandItemListener);

        mCropConfigs.add(EnhanceConfig.createEnhanceConfig("left_rotate",
                R.drawable.ic_doc_photo_left_rotate, R.string.doc_photo_crop_left_rotate));
        mCropConfigs.add(EnhanceConfig.createEnhanceConfig("right_rotate",
                R.drawable.ic_doc_photo_right_rotate, R.string.doc_photo_crop_right_rotate));
        mCropAdapter = new EnhanceItemAdapter(getAppCompatActivity(), mCropConfigs, null, 3);
        mCropRecyclerView.setAdapter(mCropAdapter);
        mCropAdapter.setOnItemClickListener(mOnCropItemListener);
    }

    /**
     * The hint bubble's margins were computed from on-screen item positions, so after a size
     * change it is hidden instead of left misplaced.
     */
    @Override
    public void onScreenSizeChanged(int width) {
        super.onScreenSizeChanged(width);
        if (isHandBubbleToastShowing()) {
            dismissHandBubbleToast();
        }
    }

    /**
     * Maps the starting enhance type to a slide switch key; any type other than RAW, BIN or COLOR
     * falls back to "raw".
     */
    private String slideIndex(DocumentProcess.EnhanceType type) {
        switch (type) {
            case RAW:
                return "raw";
            case BIN:
                return "bin";
            case COLOR:
                return "color";
            default:
                return "raw";
        }
    }

    /**
     * Confirming clears the handwriting edits before entering crop mode, so cropping always starts
     * from an image without them; cancelling only closes the dialog.
     */
    private void showEnterCropDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment.Builder()
                .setMessage(R.string.doc_photo_crop_toast)
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.cancel)
                .setCancellable(true)
                .build();

        alertDialog.setCallbacks(new AlertDialogFragment.Callbacks() {
            @Override
            public void onClick(AlertDialogFragment dialogFragment, int which) {
                // The -1 branch is the confirm path and -2 the cancel path, the same split used by
                // the other two dialogs in this class.
                if (which == -1) {
                    if (mDocPhotoManager != null) {
                        mDocPhotoManager.clearHand();
                    }
                    mViewInterface.attachCrop();
                    switchView(2);
                    mMode = 2;
                } else if (which == -2) {
                    dialogFragment.dismissSafely();
                }
            }

            @Override
            public void onDismiss(AlertDialogFragment dialogFragment) {

            }

            @Override
            public void onCancel(AlertDialogFragment dialogFragment) {
            }
        });

        alertDialog.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "alert");
    }

    /**
     * Confirm path: the "no remind" checkbox is stored, then the same toggle-off sequence runs as
     * in onTurnOff. Cancel path: the switch is set back on, since the user's tap had already
     * flipped it.
     */
    private void showHandwriteOffDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment.Builder()
                .setTitle(R.string.doc_photo_remind)
                .setMessage(R.string.doc_photo_close_toast)
                .setCheckBox(R.string.doc_photo_no_remind)
                .setPositiveButton(R.string.ok)
                .setNegativeButton(R.string.cancel)
                .setCancellable(true)
                .build();

        alertDialog.setCallbacks(new AlertDialogFragment.Callbacks() {
            @Override
            public void onClick(AlertDialogFragment dialogFragment, int which) {
                if (which == -1) {
                    mIsShowHandwriteDialog = !dialogFragment.isChecked();
                    dialogFragment.dismissSafely();
                    mViewInterface.dismissToast();
                    mViewInterface.showProcessLoading();
                    mDocPhotoManager.toggleEffect("dehandwrite");
                    mAdapter.setEditable(mOuterSelection, false);
                    mDocPhotoManager.preview();
                    mIsRendering = true;
                    updateCompare();
                } else if (which == -2) {
                    mSimpleSwitchView.setState(true);
                    dialogFragment.dismissSafely();
                }
            }

            @Override
            public void onDismiss(AlertDialogFragment dialogFragment) {

            }

            @Override
            public void onCancel(AlertDialogFragment dialogFragment) {
            }
        });

        alertDialog.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "alert");
    }

    /**
     * Reached from onBack when there are unsaved handwriting edits. Save replays the save button,
     * which in mode 1 saves the strokes and re-renders. "Not save" replays the discard button,
     * which detaches the handwriting panel.
     */
    private void showConfirmDialog() {
        AlertDialogFragment alertDialog = new AlertDialogFragment.Builder()
                .setMessage(R.string.doc_photo_save_effect_toast)
                .setPositiveButton(R.string.save)
                .setNegativeButton(R.string.doc_photo_not_save)
                .setCancellable(true)
                .build();

        alertDialog.setCallbacks(new AlertDialogFragment.Callbacks() {
            @Override
            public void onClick(AlertDialogFragment dialogFragment, int which) {
                if (which == -1) {
                    mSaveView.callOnClick();
                } else if (which == -2) {
                    dialogFragment.dismissSafely();
                    mDiscardView.callOnClick();
                }
            }

            @Override
            public void onDismiss(AlertDialogFragment dialogFragment) {

            }

            @Override
            public void onCancel(AlertDialogFragment dialogFragment) {
            }
        });

        alertDialog.showAllowingStateLoss(getActivity().getSupportFragmentManager(), "alert");
    }

    /**
     * Each call builds a new 350 ms LayoutTransition whose appearing animator plays on the
     * container as the new panel is added. Returning to base uses the drop-down animation;
     * entering handwriting or crop uses the rise-up one. The compare view is set to match:
     * undo/redo are on only in the handwriting panel, and compare is hidden in crop.
     */
    private void switchView(int mode) {
        if (mContainer != null) {
            LayoutTransition transition = new LayoutTransition();
            transition.setDuration(350);
            mContainer.removeAllViews();
            if (mode == 0) {
                transition.setAnimator(LayoutTransition.APPEARING, getOutAni());
                mContainer.setLayoutTransition(transition);
                mContainer.addView(mBaseMenuView);
                mCompareView.compareFadeIn();
                mCompareView.setUndoRedoState(false);
            } else if (mode == 1) {
                transition.setAnimator(LayoutTransition.APPEARING, getInAni());
                mContainer.setLayoutTransition(transition);
                mContainer.addView(mHandMenuView);
                mCompareView.setCompareVisible(true);
                mCompareView.setUndoRedoState(true);
            } else if (mode == 2) {
                transition.setAnimator(LayoutTransition.APPEARING, getInAni());
                mContainer.setLayoutTransition(transition);
                mContainer.addView(mCropMenuView);
                mCompareView.setCompareVisible(false);
                mCompareView.setUndoRedoState(false);
            }
        }
    }

    /**
     * Anchors the bubble above the last base item. For example, on a 1080 px wide screen with the
     * item at x=900 and 120 px wide, the centre is 960 and the end margin is 120. The bottom
     * margin stacks two dimensions plus the item height. The item's view holder must already be
     * laid out, or requireNonNull throws. A non-positive end margin leaves the bubble hidden.
     */
    private void showHandBubbleToast() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mBubbleToast.getLayoutParams();
        int[] location = new int[2];
        RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(mEnhanceConfigs.size() - 1);
        Objects.requireNonNull(viewHolder);
        View lastItemView = viewHolder.itemView;
        lastItemView.getLocationOnScreen(location);
        int centerX = location[0] + lastItemView.getWidth() / 2;
        int rightMargin = ScreenUtils.getScreenHorizontal(getContext()) - centerX;
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.doc_photo_menu_bubble_toast_margin_bottom)
                + getResources().getDimensionPixelSize(R.dimen.doc_photo_items_margin_bottom)
                + lastItemView.getHeight();
        if (rightMargin <= 0) {
            return;
        }
        layoutParams.setMarginEnd(rightMargin);
        layoutParams.bottomMargin = bottomMargin;
        mBubbleToast.setLayoutParams(layoutParams);
        mBubbleToast.setVisibility(View.VISIBLE);
        mIsHandBubbleToastShowing = true;
    }

    public void dismissHandBubbleToast() {
        if (mBubbleToast == null) {
            return;
        }
        mBubbleToast.setVisibility(View.GONE);
        mIsHandBubbleToastShowing = false;
    }

    public boolean isHandBubbleToastShowing() {
        return mIsHandBubbleToastShowing;
    }

    /**
     * The container slides up from twice the bottom item margin (for example from 40 px when the
     * margin is 20 px) to 0 while fading in from transparent.
     */
    private Animator getInAni() {
        PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("translationY",
                getResources().getDimensionPixelSize(R.dimen.doc_photo_items_margin_bottom) * 2, 0);
        PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("alpha", new float[]{0.0f, 1.0f});
        return ObjectAnimator.ofPropertyValuesHolder(mContainer, holder1, holder2);
    }

    /**
     * Starts above its rest position by half the space left over after one item row and the bottom
     * margin. For example, a 300 px container with a 100 px item and a 20 px margin starts at -90
     * px and slides down to 0 while fading in.
     */
    private Animator getOutAni() {
        PropertyValuesHolder holder1 = PropertyValuesHolder.ofFloat("translationY",
                -((float) (mContainer.getHeight() - getResources().getDimensionPixelSize(
                        R.dimen.doc_photo_item_height) - getResources().getDimensionPixelSize(
                        R.dimen.doc_photo_items_margin_bottom)) / 2f), 0);
        PropertyValuesHolder holder2 = PropertyValuesHolder.ofFloat("alpha", new float[]{0.0f, 1.0f});
        return ObjectAnimator.ofPropertyValuesHolder(mContainer, holder1, holder2);
    }

    private void showSimpleSwitch() {
        mSimpleSwitchView.setVisibility(View.VISIBLE);
        mSlideSwitchButton.setVisibility(View.GONE);
    }

    private void showSlideSwitch() {
        mSimpleSwitchView.setVisibility(View.GONE);
        mSlideSwitchButton.setVisibility(View.VISIBLE);
    }

    /**
     * Unsaved handwriting edits get a save-or-discard prompt; in every other case back acts like
     * the discard button, which in base mode cancels the whole editor.
     */
    public void onBack() {
        if (mMode == 1 && mViewInterface.getHandwriteFragment().isEdited()) {
            showConfirmDialog();
        } else {
            mDiscardView.callOnClick();
        }
    }

    @Override
    public void setSaveEnable(boolean enabled) {
        if (mSaveView != null) {
            mSaveView.setEnabled(enabled);
        }
    }

    /**
     * Requests a fresh render from the manager; the loading indicator and mIsRendering both stay
     * in place until DocPreviewCallback.onRefresh.
     */
    public void refreshPreview() {
        if (mDocPhotoManager == null) {
            return;
        }
        mDocPhotoManager.preview();
        mViewInterface.showProcessLoading();
        mIsRendering = true;
        updateCompare();
    }

    @Override
    public void setCompateEnable(boolean undo, boolean redo, boolean show) {
        mCompareView.setMenuEnable(undo, redo, show);
    }

    /**
     * Undo and redo act only in the handwriting panel; in the other modes the callbacks do
     * nothing.
     */
    private RenderRecord mRenderRecordListener = new RenderRecord() {
        @Override
        public void previousRecord() {
            if (mViewInterface == null || mMode != 1) {
                return;
            }
            mViewInterface.getHandwriteFragment().doRevoke();
        }

        @Override
        public void nextRecord() {
            if (mViewInterface == null || mMode != 1) {
                return;
            }
            mViewInterface.getHandwriteFragment().doRevert();
        }
    };

    /**
     * Holding compare shows the unprocessed image: the whole preview in base mode, the handwriting
     * canvas in mode 1, and nothing changes in crop mode, where the compare button is hidden.
     */
    private BitmapCompareListener mBitmapCompareListener = new BitmapCompareListener() {

        @Override
        public void showOriginBitmap() {
            if (mViewInterface == null) {
                return;
            }
            if (mMode == 0) {
                mViewInterface.showOrigin(true);
            }
            if (mMode == 1) {
                mViewInterface.getHandwriteFragment().drawOrigin(true);
            }
        }

        @Override
        public void showPreviewBitmap() {
            if (mViewInterface == null) {
                return;
            }
            if (mMode == 0) {
                mViewInterface.showOrigin(false);
            }
            if (mMode == 1) {
                mViewInterface.getHandwriteFragment().drawOrigin(false);
            }
        }
    };

    /**
     * The compare button is enabled exactly when the manager's isDoEffect returns false.
     */
    private void updateCompare() {
        if (mDocPhotoManager == null || mCompareView == null) {
            return;
        }
        if (mDocPhotoManager.isDoEffect()) {
            mCompareView.setCompareEnable(false);
        } else {
            mCompareView.setCompareEnable(true);
        }
    }

    /**
     * In the handwriting or crop panel, save applies that panel's edits, returns mMode to 0 at
     * once and requests a re-render. Switching the panel back to base is deferred to onRefresh
     * through the detaching flags. In base mode, save hands the final result to the activity.
     */
    private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mMode == 1) {
                mViewInterface.getHandwriteFragment().saveNodes();
                mMode = 0;
                mHandDetaching = true;
                refreshPreview();
            } else if (mMode == 2) {
                mViewInterface.getCropFragment().savePointsAndRotate();
                mMode = 0;
                mCropDetaching = true;
                refreshPreview();
            } else {
                mViewInterface.onSave();
            }
        }
    };

    /**
     * Unlike save, discard leaves a sub-panel immediately without re-rendering. The crop branch
     * re-enables the save button so it is usable again in base mode; base mode discard cancels the
     * editor.
     */
    private View.OnClickListener mDiscardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mMode == 1) {
                mViewInterface.detachHandwrite();
                mAdapter.setEditable(mOuterSelection, true);
                switchView(0);
                updateCompare();
                mMode = 0;
            } else if (mMode == 2) {
                mViewInterface.detachCrop();
                switchView(0);
                setSaveEnable(true);
                mMode = 0;
            } else {
                mViewInterface.onCancel();
            }
        }
    };

    private BubbleSeekBar.ProgressListener mProgressListener = new BubbleSeekBar.ProgressListener() {
        @Override
        public void onStartTrackingTouch(BubbleSeekBar seekBar) {
            // Shows the paint size preview centred over the base list and lifted by half the menu
            // height.
            float progress = seekBar.getCurrentProgress();
            int currentPaintSize = getPaintSizeByProgress((int) progress);
            mPaintSizePopupWindow.setPaintSize(currentPaintSize);
            int offsetX = 0;
            int offsetY = -getResources().getDimensionPixelSize(R.dimen.menu_height) / 2;
            mPaintSizePopupWindow.showAtLocation(mRecyclerView, Gravity.CENTER, offsetX, offsetY);
        }

        @Override
        public void onProgressChanged(BubbleSeekBar seekBar, int progress) {
            // Dragging updates both the size preview and, when it exists, the handwriting
            // fragment's brush size.
            int currentPaintSize = getPaintSizeByProgress(progress);
            mPaintSizePopupWindow.setPaintSize(currentPaintSize);
            if (mViewInterface.getHandwriteFragment() != null) {
                mViewInterface.getHandwriteFragment().setPaintSize(currentPaintSize);
            }
        }

        @Override
        public void onStopTrackingTouch(BubbleSeekBar seekBar) {
            mPaintSizePopupWindow.dismiss();
        }
    };

    /**
     * Holds the fragment only weakly, so a manager that keeps the callback does not keep a
     * destroyed fragment alive. Callbacks that arrive after the fragment is collected are dropped.
     */
    private static class DocPreviewCallback implements PhotoManager.PreviewCallback {
        private WeakReference<DocPhotoMenuFragment> mDocRef;

        DocPreviewCallback(DocPhotoMenuFragment doc) {
            mDocRef = new WeakReference<>(doc);
        }

        @Override
        public void onRefresh(Bitmap bitmap) {
            DocPhotoMenuFragment doc = mDocRef.get();
            if (doc == null) {
                return;
            }
            // Every refresh shows the new bitmap and hides the loading indicator. A pending
            // handwriting save then restores the base panel, refreshes the original image and
            // detaches the handwriting fragment. A pending crop save restores the base panel,
            // refreshes the original image and scales the image back in.
            doc.mViewInterface.setImage(bitmap);
            doc.mViewInterface.dismissProcessLoading();
            if (doc.mHandDetaching) {
                doc.mAdapter.setEditable(doc.mOuterSelection, true);
                doc.switchView(0);
                doc.mViewInterface.updateOrigin();
                doc.mViewInterface.detachHandwrite();
                doc.mHandDetaching = false;
            }
            if (doc.mCropDetaching) {
                doc.switchView(0);
                doc.mViewInterface.updateOrigin();
                doc.mViewInterface.scaleInImage();
                doc.mCropDetaching = false;
            }
            doc.mIsRendering = false;
        }
    }

    /**
     * One callback instance per fragment, created on the first attach.
     */
    private DocPreviewCallback getDocPreviewCallback() {
        if (mDocPreviewCallback == null) {
            mDocPreviewCallback = new DocPreviewCallback(this);
        }
        return mDocPreviewCallback;
    }

    /**
     * Each RecyclerView gets its own divider instance, built from the same gap dimension.
     */
    private BlankDivider getBlankDivider() {
        return new BlankDivider(
                getResources().getDimensionPixelSize(R.dimen.doc_photo_item_gap_version3),
                getResources().getDimensionPixelSize(R.dimen.doc_photo_item_gap_version3),
                getResources().getDimensionPixelSize(R.dimen.doc_photo_item_gap_version3),
                0, 0, 0
        );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ScreenAdaptationHelper.updateBSBWidth(getContext(), mSeekBar);
    }

    /**
     * Maps slider progress to a paint size between 35 and 161 when the maximum is 100:
     * round(progress × 126 / max) + 35. For example, 50 gives round(6300 / 100) + 35 = 98, and 0
     * gives 35.
     */
    private int getPaintSizeByProgress(int progress) {
        return Math.round((float) (progress * 126) / (float) mSeekBar.getMaxProgress()) + 35;
    }

    public boolean isRendering() {
        return mIsRendering;
    }

    /**
     * Unregisters the preview callback so a render finishing after detach is not delivered to this
     * fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (mDocPhotoManager != null) {
            mDocPhotoManager.setPreviewCallback(null);
        }
    }
}
