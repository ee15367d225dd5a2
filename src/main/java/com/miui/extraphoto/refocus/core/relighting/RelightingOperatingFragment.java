/*
 * Runs the relighting editor screen. It loads effect configs through a resource loader, lists them
 * in a recycler view, picks a relighting processor from the photo's portrait type and relight
 * type, applies the chosen effect on the render thread and saves the result. First display is
 * gated by three flags. notifyInitView runs once both the view and the config data are ready.
 * notifyFirstProcess also waits for native readiness and then replays a click on the camera-chosen
 * effect. Processor calls are posted with runOnRenderThread, and their UI follow-ups come back
 * through runOnMainThread.
 */
package com.miui.extraphoto.refocus.core.relighting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.extraphoto.R;
import com.miui.extraphoto.common.BuildUtil;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.storage.StorageHelper;
import com.miui.extraphoto.common.utils.BaseFileUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.common.utils.MathUtils;
import com.miui.extraphoto.common.utils.MediaStoreUtils;
import com.miui.extraphoto.common.utils.ToastUtils;
import com.miui.extraphoto.common.widget.recyclerview.BlankDivider;
import com.miui.extraphoto.common.widget.recyclerview.OnItemClickListener;
import com.miui.extraphoto.common.widget.recyclerview.SimpleRecyclerViewMiuix;
import com.miui.extraphoto.refocus.DualPhotoOperatingFragment;
import com.miui.extraphoto.refocus.RefocusActivity;
import com.miui.extraphoto.refocus.manager.DualPhotoFileUtils;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.manager.DualPhotoMiMovieUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RelightingOperatingFragment extends DualPhotoOperatingFragment<RelightingGestureFragment> {

    /**
     * Argument key read in onCreate; its value selects movie resources in both the resource loader
     * and the effect adapter.
     */
    public static final String KEY_IS_MOVIE_RELIGHTING = "isMovieRelighting";
    /**
     * Delay before the processing spinner appears; if the effect finishes within 1000 ms the
     * pending runnable is removed and no spinner is shown.
     */
    public static final int SHOW_LOADING_DELAY_MILLIS = 1000;
    private static final String TAG = "RelightingOperatingFragment";
    private static final String SAVE_TYPE_RELIGHT = "relighting";
    /**
     * Token attached to every posted light-source update so earlier pending ones can be dropped
     * and only the latest drag position is processed.
     */
    private static final String TOKEN_SET_LIGHT_SOURCE = "token_set_light_source";
    /**
     * Init result codes that notifyInitFailedRunnable turns into specific toasts; any other
     * failing code disables saving without a message.
     */
    private static final int ARC_PL_ERR_NO_FACE = 0x40001;
    private static final int ARC_PL_ERR_SMALL_FACE = 0x40002;
    private RelightingEffectAdapter mRelightingEffectAdapter;
    private RelightingProcessor mRelightingProcessor;
    private List<RelightingConfig> mRelightingConfigs = new ArrayList<>();
    private SaveRunnable mSaveRunnable;
    private SimpleRecyclerViewMiuix mRecyclerView;
    private boolean mViewReady = false;
    private boolean mDataReady = false;
    /**
     * Set once processor init has been attempted, whatever the outcome; written on the render
     * thread and read on the main thread, hence atomic.
     */
    private AtomicBoolean mIsInit = new AtomicBoolean(false);
    private AtomicBoolean mInitSuccess = new AtomicBoolean(false);
    private RelightingResourceLoader mResourceLoader;
    private boolean mNativeReady = false;
    /**
     * Camera-defined effect id, filled by notifyInitLoadUi; when no config matches it,
     * findInitEffectPosition falls back to position 0.
     */
    private int mCameraDefendId = -1;
    /**
     * True for every portrait type except "portrait"; notifyInitView uses it to drop the "0x3"
     * config.
     */
    private boolean mIsSoftImage = false;
    private boolean mIsMovieRelighting;
    /**
     * True between gesture down and up, so list clicks are ignored while the light source is being
     * dragged.
     */
    private boolean mInTouchMode = false;
    /**
     * Posted to the render thread whenever position 0 (no effect) is chosen; resets the processor
     * output and redraws.
     */
    private Runnable mChangeToDefaultRunnable = new Runnable() {
        @Override
        public void run() {
            mRelightingProcessor.changeToDefault(mPhotoInfoProvider, mDualPhotoNativeContext);
            refreshDisplay();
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
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public boolean OnItemClick(RecyclerView parent, View view, int position) {
            // This listener is also invoked directly by notifyFirstProcess with a null view, so a
            // drag in progress suppresses that first selection too.
            if (mInTouchMode) {
                return false;
            }
            smoothScrollToCenter((SimpleRecyclerViewMiuix) parent, position);
            mRelightingEffectAdapter.setSelection(position);
            onSelectPosition(position);
            return true;
        }
    };
    private final Runnable mShowLoadingRunnable = () -> safeShowProcessLoading();
    private Runnable notifyProcessDoneRunnable = new Runnable() {
        @Override
        public void run() {
            safeDismissProcessLoading();
        }
    };

    /**
     * Posted from the render thread when processor init fails; it disables saving and dismisses
     * the spinner before the null-activity check, so the spinner closes even when detached.
     */
    private Runnable notifyInitFailedRunnable = new Runnable() {
        @Override
        public void run() {
            Activity activity = getActivity();
            if (activity instanceof RefocusActivity) {
                ((RefocusActivity) activity).setSaveButtonEnable(false);
            }
            safeDismissProcessLoading();
            if (activity == null) {
                return;
            }
            int initResult = mRelightingProcessor.getInitResult();
            if (initResult == ARC_PL_ERR_NO_FACE) {
                ToastUtils.makeText(getActivity(), R.string.refocus_type_relighting_no_face);
            } else if (initResult == ARC_PL_ERR_SMALL_FACE) {
                ToastUtils.makeText(getActivity(), R.string.refocus_type_relighting_small_face);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsMovieRelighting = false;
        Bundle arg = getArguments();
        if (arg != null) {
            mIsMovieRelighting = arg.getBoolean(KEY_IS_MOVIE_RELIGHTING);
        }
        // Loading starts here because the loader reads assets through getActivity, so the fragment
        // must already be attached.
        loadResource(mIsMovieRelighting);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    protected boolean isEmpty() {
        // A disabled save button is treated as "no edits", which drives whether a confirm-on-exit
        // is needed.
        if (getActivity() instanceof RefocusActivity) {
            return !((RefocusActivity) getActivity()).getSaveButtonEnable();
        } else {
            return true;
        }
    }

    //save via menu exit
    @Override
    protected void onSaveFromConfirmDialog() {
        onSave();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.refocus_fragment_dynamic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.list);
        // The adapter shares mRelightingConfigs, so the in-place filtering and replacement done
        // later become visible through notifyDataSetChanged.
        mRelightingEffectAdapter = new RelightingEffectAdapter(getActivity(), mRelightingConfigs, mIsMovieRelighting);
        setSmothScrollToCenterLinearLayoutManager(mRecyclerView);
        mRecyclerView.setAdapter(mRelightingEffectAdapter);
        int margin = getResources().getDimensionPixelSize(R.dimen.refocus_menu_item_margin);
        mRecyclerView.addItemDecoration(new BlankDivider(margin, margin, margin, 0, 0, 0));
        mViewReady = true;
        // Does nothing if configs have not arrived yet; the resource listener calls it again once
        // they do.
        notifyInitView();
        // Saving stays disabled until GesturePositionRunnable reports a successful effect.
        if (getActivity() instanceof RefocusActivity) {
            ((RefocusActivity) getActivity()).setSaveButtonEnable(false);
        }
        String type = mPhotoInfoProvider.getPortraitType();
        mIsSoftImage = !"portrait".equals(type);
        // Relight type 2 maps each known portrait type to its own processor. Every other case
        // falls back to the portrait processor.
        if (mPhotoInfoProvider.getRelightType() == 2) {
            switch (type) {
                case "portrait":
                    mRelightingProcessor = new MiBrainRelightingProcessorPortrait();
                    break;
                case "soft-portrait-enc":
                    mRelightingProcessor = new MiBrainRelightingProcessorSoftEncrypted();
                    break;
                case "mi_portrait":
                    mRelightingProcessor = new MiBrainRelightingProcessor();
                    break;
                case "megvii_portrait_google":
                    mRelightingProcessor = new MegviiRelightingProcessor();
                    break;
                default:
                    break;
            }
        } else if (mPhotoInfoProvider.getRelightType() == 0 || mPhotoInfoProvider.getRelightType() == 1) {
            switch (type) {
                case "soft-portrait":
                    mRelightingProcessor = new RelightingProcessorSoftPortrait();
                    break;
                case "soft-portrait-enc":
                    mRelightingProcessor = new RelightingProcessorSoftEncrypted();
                    break;
                case "portrait":
                default:
                    mRelightingProcessor = new RelightingProcessorPortrait();
                    break;
            }
        }
        // Catches relight type 2 with an unlisted portrait type and any relight type other than 0,
        // 1 or 2, so later calls never see a null processor.
        if (mRelightingProcessor == null) {
            mRelightingProcessor = new RelightingProcessorPortrait();
        }
    }

    /**
     * native process init
     */
    @Override
    public void notifyInitLoadProcess() {
        // Native side is ready; this is the last of the three gates notifyFirstProcess checks.
        mNativeReady = true;
        notifyFirstProcess();
    }

    /**
     * native ui init
     */
    @Override
    public void notifyInitLoadUi() {
        mCameraDefendId = mPhotoInfoProvider.getRelightingIndex();
    }

    /**
     * Runs at most once, on the render thread from ChangeEffectRunnable; mIsInit is set after the
     * result so the main thread never sees "attempted" without its outcome.
     */
    private void initRelightingEffect() {
        if (mIsInit.get()) {
            return;
        }
        boolean success = mRelightingProcessor.initProcessor(mPhotoInfoProvider, mDualPhotoNativeContext);
        mInitSuccess.set(success);
        mIsInit.set(true);
    }

    private void loadResource(boolean isMovie) {
        // Only the first call creates a loader; the listener is registered before loading starts
        // so the callback cannot be missed.
        if (mResourceLoader == null) {
            mResourceLoader = new RelightingResourceLoader(isMovie);
            mResourceLoader.setResourceLoadListener(mResourceLoadListener);
            mResourceLoader.loadDynamicResource(getActivity().getAssets());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are cleared so late clicks or resource callbacks do not reach a destroyed
        // fragment.
        if (mRelightingEffectAdapter != null) {
            mRelightingEffectAdapter.setOnItemClickListener(null);
        }
        if (mResourceLoader != null) {
            mResourceLoader.setResourceLoadListener(null);
        }
        // The processor is released on the render thread after work already queued there, through
        // a runnable that holds its own reference to the processor.
        runOnRenderThread(new DestroyRunnable(mRelightingProcessor));
        removeRunnable(notifyProcessDoneRunnable);
        removeRunnable(notifyInitFailedRunnable);
        removeRunnable(mShowLoadingRunnable);

        if (mSaveRunnable != null) {
            removeOnRenderThreadRunnable(mSaveRunnable);
        }
    }

    @Override
    public void onSave() {
        // The spinner is shown before the save is queued; the runnable is kept in mSaveRunnable so
        // onDestroy can cancel a save that has not started.
        mViewInterface.onShowSaveLoading();
        RelightingConfig item = mRelightingConfigs.get(mRelightingEffectAdapter.getSelection());
        if (item != null) {
            runOnRenderThread(mSaveRunnable = new SaveRunnable(item));
        }
    }

    @Override
    public void onExit() {
        mViewInterface.onExit();
    }

    public void setLightSource(float x, float y) {
        // Converts view coordinates to processing coordinates; with scale 0.5, a touch at (300,
        // 401) becomes (150, 200.5) and rounds to (150, 201).
        float scale = mDualPhotoNativeContext.getScale();
        x = x * scale;
        y = y * scale;
        RelightingConfig item = mRelightingConfigs.get(mRelightingEffectAdapter.getSelection());
        if (item != null) {
            // Dropping earlier pending updates by token and posting with uptime 0 makes the newest
            // position due at once, so fast drags do not queue stale work.
            mDisplay.getRenderHandler().removeCallbacksAndMessages(TOKEN_SET_LIGHT_SOURCE);
            mDisplay.getRenderHandler().postAtTime(new SetLightSourceRunnable(Math.round(x), Math.round(y), item), TOKEN_SET_LIGHT_SOURCE, 0);
        }
    }

    public void onGestureDown() {
        mInTouchMode = true;
    }

    public void onGestureUp() {
        mInTouchMode = false;
    }

    /**
     * Position 0 is the "none" entry, and saving is enabled here only for a real effect after a
     * successful init.
     */
    private void onSelectPosition(int position) {
        boolean effectNotNone = position != 0;
        // Before any init attempt, effects are allowed so the first pick can trigger init; after a
        // failed init they are refused. For example, picking position 2 before init queues
        // ChangeEffectRunnable, while the same pick after a failed init only hides the gesture
        // overlay.
        boolean permitEffect = !mIsInit.get() || mInitSuccess.get();
        effectNotNone &= mInitSuccess.get();
        if (getActivity() instanceof RefocusActivity) {
            ((RefocusActivity) getActivity()).setSaveButtonEnable(effectNotNone);
        }
        if (position == 0) {
            //no effect
            runOnRenderThread(mChangeToDefaultRunnable);
            mGestureFragment.notifyGestureVisibility(false);
        } else if (permitEffect) {
            // select effect
            RelightingConfig item = mRelightingConfigs.get(position);
            if (item != null) {
                //show loading only if the effect takes long
                removeRunnable(mShowLoadingRunnable);
                runOnMainThreadDelayed(mShowLoadingRunnable, SHOW_LOADING_DELAY_MILLIS);
                runOnRenderThread(new ChangeEffectRunnable(item));
            }
        } else {
            // init failed, effect not available
            mGestureFragment.notifyGestureVisibility(false);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Both hiding and showing reset the list to "none"; only showing also re-renders the
        // default image, since a hidden fragment has nothing to display.
        if (hidden) {
            if (getActivity() instanceof RefocusActivity) {
                ((RefocusActivity) getActivity()).setSaveButtonEnable(false);
            }
            mRecyclerView.scrollToPosition(0);
            mRelightingEffectAdapter.setSelection(0);
        } else {
            if (getActivity() instanceof RefocusActivity) {
                ((RefocusActivity) getActivity()).setSaveButtonEnable(false);
            }
            //recover
            mRecyclerView.scrollToPosition(0);
            mRelightingEffectAdapter.setSelection(0);
            //no effect
            runOnRenderThread(mChangeToDefaultRunnable);
        }
    }

    private void safeShowProcessLoading() {
        if (mViewInterface != null) {
            mViewInterface.onShowProcessLoading();
        }
    }

    private void safeDismissProcessLoading() {
        if (mViewInterface != null) {
            mViewInterface.dismissProcessLoading();
        }
    }

    /**
     * Runs only when both data and view are ready; it may run once per resource load.
     */
    private void notifyInitView() {
        if (!mDataReady || !mViewReady) {
            return;
        }
        for (int i = 0; i < mRelightingConfigs.size(); i++) {
            RelightingConfig config = mRelightingConfigs.get(i);
            // After a removal the later items shift left by one, so i is decremented to re-check
            // the same index.
            if (mIsSoftImage && "0x3".equals(config.relightingType)) {
                mRelightingConfigs.remove(config);
                i--;
                continue;
            }
            //this light is only shown in India region
            if ("0x18".equals(config.relightingType) && !BuildUtil.isIndiaRegionOrDevice()) {
                mRelightingConfigs.remove(config);
                i--;
                continue;
            }
        }
        mRelightingEffectAdapter.notifyDataSetChanged();
        mRelightingEffectAdapter.setOnItemClickListener(mOnItemClickListener);
        // If the host already finished init, the list starts at "none"; otherwise the
        // camera-chosen effect is restored and processed.
        if (mViewInterface.isInitFinish()) {
            onSelectPosition(0);
        } else {
            // point to current view
            notifyRefreshFirstUi();
            notifyFirstProcess();
        }
    }

    private void notifyRefreshFirstUi() {
        // Highlights and scrolls to the camera-chosen effect before native processing is ready, so
        // the list shows the right entry early.
        int position = findInitEffectPosition(mCameraDefendId);
        mRelightingEffectAdapter.setSelection(position);
        mRecyclerView.scrollToPosition(position);
    }

    private void notifyFirstProcess() {
        // Needs view, data and native readiness; whichever arrives last triggers the first effect.
        if (!mViewReady || !mDataReady || !mNativeReady) {
            return;
        }
        // Replaying a click sends the first effect through the same path as a user tap: scroll,
        // selection and onSelectPosition.
        mOnItemClickListener.OnItemClick(mRecyclerView, null, findInitEffectPosition(mCameraDefendId));
    }

    /**
     * Static, so it holds only the processor captured at onDestroy and runs without the fragment's
     * state.
     */
    private static class DestroyRunnable implements Runnable {

        private final RelightingProcessor mRelightingProcessor;

        private DestroyRunnable(RelightingProcessor relightingProcessor) {
            mRelightingProcessor = relightingProcessor;
        }

        @Override
        public void run() {
            if (mRelightingProcessor != null) {
                mRelightingProcessor.release();
            }
        }
    }

    /**
     * Linear search for the first config whose camera type equals the id; returns 0, the "none"
     * entry, when nothing matches.
     */
    private int findInitEffectPosition(int cameraDefendId) {
        for (int i = 0; i < mRelightingConfigs.size(); i++) {
            RelightingConfig config = mRelightingConfigs.get(i);
            if (config.cameraDefinedType == cameraDefendId) {
                return i;
            }
        }
        return 0;
    }

    private RelightingResourceLoader.OnResourceLoadListener mResourceLoadListener = new RelightingResourceLoader.OnResourceLoadListener() {
        @Override
        public void onResourceLoad(List<RelightingConfig> dynamicConfig) {
            // Configs are replaced wholesale, not merged, so a repeated load does not duplicate
            // entries.
            mRelightingConfigs.clear();
            mRelightingConfigs.addAll(dynamicConfig);
            mDataReady = true;
            notifyInitView();
        }
    };

    /**
     * Runs on the render thread and lazily initializes the processor on the first real effect. On
     * failure it posts the failure UI, cancels the pending spinner and stops. Otherwise it applies
     * the effect, redraws, cancels or dismisses the spinner and posts the gesture positions.
     */
    private class ChangeEffectRunnable implements Runnable {
        private final RelightingConfig mConfig;

        ChangeEffectRunnable(RelightingConfig config) {
            mConfig = config;
        }

        @Override
        public void run() {
            if (!mIsInit.get()) {
                initRelightingEffect();
                if (!mInitSuccess.get()) {
                    //main thread
                    runOnMainThread(notifyInitFailedRunnable);
                    removeRunnable(mShowLoadingRunnable);
                    return;
                }
            }
            int effectType = mConfig.getEffectType();
            mRelightingProcessor.enableRelightingEffect(effectType, mDualPhotoNativeContext);
            refreshDisplay();
            removeRunnable(mShowLoadingRunnable);
            //main thread
            runOnMainThread(notifyProcessDoneRunnable);
            // post position
            float scale = mDualPhotoNativeContext.getScale();
            runOnMainThread(new GesturePositionRunnable(mRelightingProcessor.getFaceX() / scale,
                    mRelightingProcessor.getFaceY() / scale,
                    mRelightingProcessor.getLightingSourceX() / scale,
                    mRelightingProcessor.getLightingSourceY() / scale));
        }
    }

    /**
     * Applied on the main thread after an effect; the overlay is shown only if the processor
     * supports moving the light, with its center on the face and its handle on the light source.
     */
    private class GesturePositionRunnable implements Runnable {
        private final float mCenterX;
        private final float mCenterY;
        private final float mCurrentX;
        private final float mCurrentY;

        private GesturePositionRunnable(float x, float y, float currentX, float currentY) {
            mCenterX = x;
            mCenterY = y;
            mCurrentX = currentX;
            mCurrentY = currentY;
        }

        @Override
        public void run() {
            if (getActivity() instanceof RefocusActivity) {
                ((RefocusActivity) getActivity()).setSaveButtonEnable(mInitSuccess.get());
            }
            mGestureFragment.notifyGestureVisibility(mRelightingProcessor.supportAdjustLightSource());
            mGestureFragment.setPosition(mCenterX, mCenterY, mCurrentX, mCurrentY);
        }
    }

    /**
     * Builds two bitmaps. The preview comes from the current effect image at processing size, with
     * orientation and mirroring applied. The saved image is the full original reprocessed by
     * doSave with the config's effect type. Only the saved image is written to storage and
     * upserted into the media store.
     */
    private class SaveRunnable implements Runnable {
        private final RelightingConfig mRelightingConfig;

        private SaveRunnable(RelightingConfig relightingConfig) {
            mRelightingConfig = relightingConfig;
        }

        @Override
        public void run() {
            // Output path and content Uri are derived from the source path, and Storage pairs them
            // for the writer.
            String path = DualPhotoFileUtils.getPath(getActivity(), mPhotoInfoProvider.getSourcePath(), 0);
            Uri fileUri = StorageHelper.appendImage(mPhotoInfoProvider.getSourcePath(), BaseFileUtils.getFileName(path));
            Storage storage = new Storage(fileUri, new File(path));
            //处理用用于预览等
            Bitmap previewBitmap = Bitmap.createBitmap(mPhotoInfoProvider.getProcessWidth(), mPhotoInfoProvider.getProcessHeight(), Bitmap.Config.ARGB_8888);
            DualPhotoJni.configBitmapByNativeImage(previewBitmap, mDualPhotoNativeContext.getEffectImage().pointer);
            previewBitmap = ImageUtils.generateBitmapWithOrientation(previewBitmap, mPhotoInfoProvider.getDepthDataOrientation());
            if (mPhotoInfoProvider.isMirror()) {
                previewBitmap = ImageUtils.generateMirrorBitmap(previewBitmap);
            }
            if (mPhotoInfoProvider.isMiMovie()) {
                DualPhotoMiMovieUtils.fillBlackBorderForBitmap(previewBitmap);
            }
            //处理当前图像，用于保存
            mDualPhotoNativeContext.setCanRefreshDisplay(false);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoded mutable so the processed native pixels can be written back into the same
            // bitmap.
            options.inMutable = true;
            Bitmap saveOriginBitmap = mPhotoInfoProvider.decodeOriginBitmap(options);
            mDualPhotoNativeContext.generateNativeImage(saveOriginBitmap, mPhotoInfoProvider);
            mRelightingProcessor.doSave(mPhotoInfoProvider, mDualPhotoNativeContext ,mRelightingConfig.getEffectType());
            DualPhotoJni.configBitmapByNativeImage(saveOriginBitmap, mDualPhotoNativeContext.getEffectImage().pointer);
            if (mPhotoInfoProvider.isMiMovie()) {
                DualPhotoMiMovieUtils.fillBlackBorderForBitmap(saveOriginBitmap);
            }
            // Rotation is the depth-data degree minus the photo degree, made non-negative modulo
            // 360; for example, 90 minus 270 is -180, which becomes 180.
            saveOriginBitmap = ImageUtils.generateBitmapWithDegree(saveOriginBitmap, MathUtils.positiveModule((mPhotoInfoProvider.getDepthDataDegree() - mPhotoInfoProvider.getDegree()), 360));
            // The write needs getResources and the activity, so a fragment that detached during
            // processing skips saving and the finish callback.
            if (isDetached() || getContext() == null) {
                return;
            }
            DualPhotoFileUtils.writeBitmap(storage, saveOriginBitmap, mPhotoInfoProvider, getResources());
            MediaStoreUtils.upsert(getActivity().getApplicationContext(), path);
            runOnMainThread(new SaveFinishRunnable(mViewInterface, previewBitmap, path, false, SAVE_TYPE_RELIGHT, mRelightingConfig.name));
        }
    }

    /**
     * Carries processing-space coordinates and the config selected when the drag was posted;
     * setting the source alone does not redraw, so the effect is re-applied before refreshDisplay.
     */
    private class SetLightSourceRunnable implements Runnable {
        private final int x;
        private final int y;
        private final RelightingConfig mRelightingConfig;

        private SetLightSourceRunnable(int x, int y, RelightingConfig relightingConfig) {
            this.x = x;
            this.y = y;
            mRelightingConfig = relightingConfig;
        }

        @Override
        public void run() {
            mRelightingProcessor.setLightSource(mPhotoInfoProvider, x, y);
            mRelightingProcessor.enableRelightingEffect(mRelightingConfig.getEffectType(), mDualPhotoNativeContext);
            refreshDisplay();
        }
    }
}
