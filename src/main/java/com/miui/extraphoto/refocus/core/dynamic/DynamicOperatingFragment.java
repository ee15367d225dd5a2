/*
 * Runs the dynamic-effect menu of the refocus screen. Effect configs load from assets into a
 * horizontal list; once they arrive, a DynamicManager is chosen by portrait type and position 0 is
 * selected. Selecting an item swaps the current effect on the render thread by destroying the old
 * one and initialising the new one. Saving goes through a list dialog: image and video exports
 * rebuild the native image from the decoded original at export size on the render thread, then
 * post the result to the main thread. mCurrentEffect is shared by both threads and is also the
 * Choreographer frame callback that stopPlay removes.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.miui.extraphoto.R;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.storage.StorageHelper;
import com.miui.extraphoto.common.utils.BaseFileUtils;
import com.miui.extraphoto.common.utils.Clock;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.common.utils.MathUtils;
import com.miui.extraphoto.common.utils.MediaStoreUtils;
import com.miui.extraphoto.common.widget.ListDialogFragment;
import com.miui.extraphoto.common.widget.recyclerview.BlankDivider;
import com.miui.extraphoto.common.widget.recyclerview.OnItemClickListener;
import com.miui.extraphoto.common.widget.recyclerview.SimpleRecyclerViewMiuix;
import com.miui.extraphoto.refocus.DualPhotoOperatingFragment;
import com.miui.extraphoto.refocus.RefocusActivity;
import com.miui.extraphoto.refocus.core.DualPhotoVideoGenerator;
import com.miui.extraphoto.refocus.manager.DualPhotoFileUtils;
import com.miui.extraphoto.refocus.manager.DualPhotoJni;
import com.miui.extraphoto.refocus.manager.DualPhotoMiMovieUtils;

import java.io.File;
import java.util.List;

public class DynamicOperatingFragment extends DualPhotoOperatingFragment {
    private static final String TAG = "DynamicOperating_";
    /**
     * Size cap handed to getScaleBitmapByMaxSize for both image and video export, so the native
     * image is rebuilt from a bounded bitmap rather than the full original.
     */
    private static final int MAX_IMAGE_VIDEO_SAVE_SIZE = 1920;
    /**
     * Save type tags passed to SaveFinishRunnable: the image export sends SAVE_TYPE_VIDEO_IMAGE
     * and the video export sends SAVE_TYPE_VIDEO.
     */
    private static final String SAVE_TYPE_VIDEO = "video";
    private static final String SAVE_TYPE_VIDEO_IMAGE = "video_to_image";

    private static final String SAVE_DIALOG_TAG = "SAVE_DIALOG";

    private SimpleRecyclerViewMiuix mRecyclerView;
    private BlankDivider mBlankDivider;
    private DynamicEffectAdapter mDynamicEffectAdapter;

    private DynamicResourceLoader mDynamicResourceLoader;
    private DynamicManager mDynamicManager;
    private ListDialogFragment mSaveOptionDialog;
    /**
     * Written by ChangeEffectRunnable and cleared by the save runnables on the render thread.
     * stopPlay, onHiddenChanged and onDestroy read or clear it on the main thread. It is null
     * before the first selection runs and after a save or hide.
     */
    private DynamicEffect mCurrentEffect;

    /**
     * Becomes true only after the manager exists, so onHiddenChanged never queues a selection
     * against a null mDynamicManager.
     */
    private boolean mResourceLoad = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.refocus_fragment_dynamic, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mRecyclerView = view.findViewById(R.id.list);
        setSmothScrollToCenterLinearLayoutManager(mRecyclerView);

        mDynamicEffectAdapter = new DynamicEffectAdapter(getActivity());
        mRecyclerView.setAdapter(mDynamicEffectAdapter);

        int padding = getResources().getDimensionPixelSize(R.dimen.refocus_menu_item_margin);
        mBlankDivider = new BlankDivider(padding, 0);
        mRecyclerView.addItemDecoration(mBlankDivider);

        // The loader is created once per fragment instance, so a recreated view reuses it without
        // loading again. The listener is attached before loading starts so the result reaches
        // mLoadListener.
        if (mDynamicResourceLoader == null) {
            mDynamicResourceLoader = new DynamicResourceLoader();
            mDynamicResourceLoader.setResourceLoadListener(mLoadListener);
            mDynamicResourceLoader.loadDynamicResource(getActivity().getAssets());
        }

        initSaveOptionDialog();

        if (getActivity() instanceof RefocusActivity) {
            // Init save button state first
            ((RefocusActivity) getActivity()).setSaveButtonEnable(false);
        }
    }

    /**
     * Item order in the array resource matters: mOnSaveListener treats index 0 as image and every
     * other index as video.
     */
    private void initSaveOptionDialog() {
        mSaveOptionDialog = new ListDialogFragment();
        mSaveOptionDialog.setTitle(R.string.refocus_save_title);
        mSaveOptionDialog.setNegativeButton(android.R.string.cancel, null);
        mSaveOptionDialog.setItems(R.array.refocus_dynamic_save_options, mOnSaveListener);
    }

    private DialogInterface.OnClickListener mOnSaveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) { // Image
                onSaveImage();
            } else { // Video
                onSaveVideo();
            }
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
            // The save button, onSave and onSaveFromConfirmDialog all show this same dialog under
            // SAVE_DIALOG_TAG.
            mSaveOptionDialog.showAllowingStateLoss(getFragmentManager(), SAVE_DIALOG_TAG);
        }
    };

    @Override
    public void onSave() {
        mSaveOptionDialog.showAllowingStateLoss(getFragmentManager(), SAVE_DIALOG_TAG);
    }

    @Override
    public void onExit() {
        mViewInterface.onExit();
    }

    /**
     * Playback is stopped on the main thread first, so frame callbacks no longer drive the effect
     * while the render thread destroys and rebuilds it for export.
     */
    private void onSaveImage() {
        stopPlay();

        mViewInterface.onShowSaveLoading();
        runOnRenderThread(mSaveImageRunnable);
    }

    private void onSaveVideo() {
        stopPlay();

        mViewInterface.onShowSaveLoading();
        runOnRenderThread(mSaveVideoRunnable);
    }

    private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public boolean OnItemClick(RecyclerView parent, View view, int position) {
            // Order: centre the item, move the highlight, then enable save and queue the effect
            // swap.
            smoothScrollToCenter((SimpleRecyclerViewMiuix) parent, position);
            mDynamicEffectAdapter.setSelection(position);
            onSelectPosition(position);
            return true;
        }
    };

    /**
     * Position 0 leaves the save button disabled, which makes isEmpty report true; any other
     * position enables it.
     */
    private void onSelectPosition(int position) {
        if (getActivity() instanceof RefocusActivity) {
            ((RefocusActivity) getActivity()).setSaveButtonEnable(position != 0);
        }

        // Effect lifecycle calls are queued to the render thread, as are saves and release, rather
        // than made here on the main thread.
        runOnRenderThread(new ChangeEffectRunnable(position));
    }

    @Override
    protected boolean isEmpty() {
        // Emptiness follows the save button state; outside RefocusActivity the fragment always
        // counts as empty.
        if (getActivity() instanceof RefocusActivity) {
            boolean enable = ((RefocusActivity) getActivity()).getSaveButtonEnable();
            return !enable;
        }

        return true;
    }

    @Override
    protected void onSaveFromConfirmDialog() {
        mSaveOptionDialog.showAllowingStateLoss(getFragmentManager(), SAVE_DIALOG_TAG);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d(TAG, String.format("onHiddenChanged : %s", hidden));

        if (hidden) {
            stopPlay();

            // The runnable captures the current effect before the field is nulled, so the render
            // thread still destroys that instance.
            runOnRenderThread(new EffectDestroyRunnable(mCurrentEffect));
            mCurrentEffect = null;

            mDynamicEffectAdapter.setSelection(0);
            mRecyclerView.scrollToPosition(0);
        } else {
            mDynamicEffectAdapter.setSelection(0);
            mRecyclerView.scrollToPosition(0);

            // Before configs load there is no manager, so showing the fragment only resets the
            // list; selection runs later from mLoadListener.
            if (mResourceLoad) {
                onSelectPosition(0);
            }
        }
    }

    private DynamicResourceLoader.OnResourceLoadListener mLoadListener = new DynamicResourceLoader.OnResourceLoadListener() {
        @Override
        public void onResourceLoad(List<DynamicConfig> dynamicConfigs) {
            // The adapter's existing list is refilled in place rather than swapped for the new
            // one.
            mDynamicEffectAdapter.getDynamicConfigs().clear();
            mDynamicEffectAdapter.getDynamicConfigs().addAll(dynamicConfigs);
            mDynamicEffectAdapter.notifyDataSetChanged();

            // "mi_portrait" gets MiCameraDualDynamicManager; "portrait" and every other type fall
            // to ArcSoftDynamicManager.
            switch (mPhotoInfoProvider.getPortraitType()) {
                case "mi_portrait":
                    mDynamicManager = new MiCameraDualDynamicManager(mPhotoInfoProvider, mDualPhotoNativeContext,
                            getActivity().getAssets(), mDisplay);
                    break;
                case "portrait":
                default:
                    mDynamicManager = new ArcSoftDynamicManager(mPhotoInfoProvider, mDualPhotoNativeContext,
                            getActivity().getAssets(), mDisplay);
                    break;
            }

            mDynamicManager.setDynamicConfigs(dynamicConfigs);
            // Position 0 is selected before mResourceLoad is set and before the click listener is
            // attached, so no click reaches onSelectPosition while mDynamicManager is still null.
            onSelectPosition(0);

            mResourceLoad = true;

            mDynamicEffectAdapter.setOnItemClickListener(mOnItemClickListener);
        }
    };

    private Runnable mSaveVideoRunnable = new Runnable() {
        public void run() {
            // Video export: rebuild the native image at export size, initialise the effect for
            // export, encode the video into storage, register the file, then build a progress-0
            // preview frame for SaveFinishRunnable.
            Clock clock = Clock.newInstance();

            // A local copy is used because the main thread can null mCurrentEffect while this
            // runs.
            DynamicEffect effect = mCurrentEffect;
            // With no effect selected, only the loading indicator is dismissed and nothing is
            // written.
            if (effect == null) {
                runOnMainThread(mNotifyErrorRunnable);
                return;
            }

            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            Context context = activity.getApplicationContext();

            String path = DualPhotoFileUtils.getPath(context, mPhotoInfoProvider.getSourcePath(), 1);
            Uri uri = StorageHelper.appendVideo(mPhotoInfoProvider.getSourcePath(), BaseFileUtils.getFileName(path));
            Storage storage = new Storage(uri, new File(path));

            // Display refresh is switched off before the effect is destroyed and the native image
            // regenerated.
            mDualPhotoNativeContext.setCanRefreshDisplay(false);

            // The preview-size effect is torn down first; prepareForExport and initEffect below
            // rebuild it against the export-size native image.
            effect.destroyEffect();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            Bitmap sourceBitmap = mPhotoInfoProvider.decodeOriginBitmap(options);

            // Limit the export size
            sourceBitmap = ImageUtils.getScaleBitmapByMaxSize(sourceBitmap, MAX_IMAGE_VIDEO_SAVE_SIZE);
            mDualPhotoNativeContext.generateNativeImage(sourceBitmap, mPhotoInfoProvider);

            effect.prepareForExport();
            effect.initEffect();

            // The generator receives the scaled source bitmap's width and height, which is the
            // export size; the preview below uses the process size instead.
            DualPhotoVideoGenerator generator = new DualPhotoVideoGenerator(context.getResources(),
                    mDisplay.getEglCore(),
                    effect,
                    mPhotoInfoProvider,
                    mDualPhotoNativeContext,
                    sourceBitmap.getWidth(),
                    sourceBitmap.getHeight());
                    generator.generateVideo(storage);

            MediaStoreUtils.upsert(context, path);

            // The preview is taken at progress 0 from the native effect image, then scaled to
            // process size, rotated to the depth data orientation and mirrored when needed. The
            // black border is added last, after scaling.
            effect.configEffectByProgress(0.0F);
            DualPhotoJni.configBitmapByNativeImage(sourceBitmap, mDualPhotoNativeContext.getEffectImage().pointer);
            sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, mPhotoInfoProvider.getProcessWidth(), mPhotoInfoProvider.getProcessHeight(), true);
            sourceBitmap = ImageUtils.generateBitmapWithOrientation(sourceBitmap, mPhotoInfoProvider.getDepthDataOrientation());
            if (mPhotoInfoProvider.isMirror()) {
                sourceBitmap = ImageUtils.generateMirrorBitmap(sourceBitmap);
            }

            if (mPhotoInfoProvider.isMiMovie()) {
                DualPhotoMiMovieUtils.fillBlackBorderForBitmap(sourceBitmap);
            }

            // The result is posted before the effect is destroyed and the field cleared; a new
            // effect only comes back with the next selection.
            runOnMainThread(new SaveFinishRunnable(mViewInterface, sourceBitmap, path, true, SAVE_TYPE_VIDEO, effect.getName()));
            effect.destroyEffect();

            mCurrentEffect = null;
            Log.d(TAG, "[SPOT] export dynamic video consume " + clock.duration());
        }
    };

    private Runnable mSaveImageRunnable = new Runnable() {
        public void run() {
            // Image export follows the video path up to initEffect, then renders one still with
            // processForImage. The field is copied locally for the same threading reason.
            DynamicEffect effect = mCurrentEffect;
            if (effect == null) {
                runOnMainThread(mNotifyErrorRunnable);
                return;
            }

            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            Context context = activity.getApplicationContext();

            String path = DualPhotoFileUtils.getPath(context, mPhotoInfoProvider.getSourcePath(), 0);
            Uri uri = StorageHelper.appendImage(mPhotoInfoProvider.getSourcePath(), BaseFileUtils.getFileName(path));
            Storage storage = new Storage(uri, new File(path));

            mDualPhotoNativeContext.setCanRefreshDisplay(false);

            effect.destroyEffect();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            Bitmap sourceBitmap = mPhotoInfoProvider.decodeOriginBitmap(options);

            // Limit the export size
            sourceBitmap = ImageUtils.getScaleBitmapByMaxSize(sourceBitmap, MAX_IMAGE_VIDEO_SAVE_SIZE);
            mDualPhotoNativeContext.generateNativeImage(sourceBitmap, mPhotoInfoProvider);
            effect.prepareForExport();
            effect.initEffect();
            effect.processForImage();

            // After configBitmapByNativeImage, sourceBitmap feeds both the preview and the written
            // file, so the black border below appears in both.
            DualPhotoJni.configBitmapByNativeImage(sourceBitmap, mDualPhotoNativeContext.getEffectImage().pointer);

            if (mPhotoInfoProvider.isMiMovie()) {
                DualPhotoMiMovieUtils.fillBlackBorderForBitmap(sourceBitmap);
            }

            // Scaled preview from the processed source bitmap
            Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, mPhotoInfoProvider.getProcessWidth(), mPhotoInfoProvider.getProcessHeight(), true);
            // The preview follows the depth data orientation and mirror flag, while the file below
            // is rotated by a degree difference instead.
            bitmap = ImageUtils.generateBitmapWithOrientation(bitmap, mPhotoInfoProvider.getDepthDataOrientation());
            if (mPhotoInfoProvider.isMirror()) {
                bitmap = ImageUtils.generateMirrorBitmap(bitmap);
            }

            effect.destroyEffect();

            // The saved file is rotated by the difference between the depth data degree and the
            // photo degree, reduced with positiveModule against 360.
            int degree = MathUtils.positiveModule(mPhotoInfoProvider.getDepthDataDegree() - mPhotoInfoProvider.getDegree(), 360);
            sourceBitmap = ImageUtils.generateBitmapWithDegree(sourceBitmap, degree);
            DualPhotoFileUtils.writeBitmap(storage, sourceBitmap, mPhotoInfoProvider, context.getResources());

            MediaStoreUtils.upsert(context, path);

            // false marks an image save to SaveFinishRunnable, against true in the video export.
            runOnMainThread(new SaveFinishRunnable(mViewInterface, bitmap, path, false, SAVE_TYPE_VIDEO_IMAGE, effect.getName()));

            mCurrentEffect = null;
        }
    };

    /**
     * Shared error path for both exports: it only hides the loading indicator.
     */
    private Runnable mNotifyErrorRunnable = new Runnable() {
        @Override
        public void run() {
            mViewInterface.dismissSaveLoading();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "fragment destroy");
        stopPlay();
        // The manager reference is captured now. If configs never loaded it is null, and
        // ManagerDestroyRunnable skips release.
        runOnRenderThread(new ManagerDestroyRunnable(mDynamicManager));
        mCurrentEffect = null;

        // Detaching the listener keeps a load result that arrives after destroy from reaching
        // mLoadListener.
        if (mDynamicResourceLoader != null) {
            mDynamicResourceLoader.setResourceLoadListener(null);
        }

        if (mSaveOptionDialog != null) {
            mSaveOptionDialog.dismissSafely();
        }
    }

    /**
     * The current effect is itself the Choreographer frame callback, so removing it stops playback
     * without destroying the effect.
     */
    private void stopPlay() {
        if (mCurrentEffect != null) {
            Choreographer.getInstance().removeFrameCallback(mCurrentEffect);
        }
    }

    /**
     * Runs on the render thread. It destroys the previous effect, then fetches the effect for the
     * position from mDynamicManager and initialises it.
     */
    private class ChangeEffectRunnable implements Runnable {
        private final int mPosition;

        private ChangeEffectRunnable(int position) {
            mPosition = position;
        }

        @Override
        public void run() {
            if (mCurrentEffect != null) {
                mCurrentEffect.destroyEffect();
            }

            mCurrentEffect = mDynamicManager.getDynamicEffect(mPosition);
            mCurrentEffect.initEffect();
        }
    }

    /**
     * Static, so it holds no fragment reference; the null check covers a manager that was never
     * created.
     */
    private static class ManagerDestroyRunnable implements Runnable {
        private final DynamicManager mDynamicManager;

        private ManagerDestroyRunnable(DynamicManager dynamicManager) {
            mDynamicManager = dynamicManager;
        }

        @Override
        public void run() {
            if (mDynamicManager != null) {
                mDynamicManager.release();
            }
        }
    }

    /**
     * Static and holding only the captured effect; a null effect, as when nothing was selected, is
     * ignored.
     */
    private static class EffectDestroyRunnable implements Runnable {
        private final DynamicEffect mDynamicEffect;

        private EffectDestroyRunnable(DynamicEffect dynamicEffect) {
            mDynamicEffect = dynamicEffect;
        }

        @Override
        public void run() {
            if (mDynamicEffect != null) {
                mDynamicEffect.destroyEffect();
            }
        }
    }
}
