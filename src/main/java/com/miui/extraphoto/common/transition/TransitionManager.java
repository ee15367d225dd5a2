/*
 * Drives the shared-element enter and return transitions of an activity that was opened from a
 * preview image. tryConfigTransitionMode decides once whether to animate and caches the transition
 * names and screen size. The attach methods then tag the photo view and collect the menu views,
 * and postActivityCreate reads the preview geometry from the Intent and postpones the window's
 * enter transition. startTransition or cancelEnterTransition must later release that postponement.
 * onExit builds the return transition, and updateIsDoTransition turns everything off if the screen
 * size changed after configuration.
 */
package com.miui.extraphoto.common.transition;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.miui.extraphoto.common.R;
import com.miui.extraphoto.common.compat.SystemUiUtil;
import com.miui.extraphoto.common.compat.WindowCompat;
import com.miui.extraphoto.common.permission.PermissionCheckHelper;
import com.miui.extraphoto.common.permission.PermissionUtils;
import com.miui.extraphoto.common.utils.ScreenUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

import miuix.appcompat.app.AppCompatActivity;
import miuix.view.animation.CubicEaseInOutInterpolator;
import miuix.view.animation.CubicEaseOutInterpolator;

public class TransitionManager {
    private AppCompatActivity mActivity;
    private String mMenuViewName;
    private String mPhotoViewName;

    /**
     * Gate for every transition step; once cleared by updateIsDoTransition, nothing in this class
     * sets it back to true.
     */
    private boolean mDoTransition = false;
    /**
     * True only between postActivityCreate and the first startTransition or cancelEnterTransition,
     * so the postponed enter transition is released exactly once.
     */
    private boolean mIsEnterTransitionPostponed = false;

    private int mImageWidth;
    private int mImageHeight;
    /**
     * Image matrix passed by the launching screen, used for the enter animation and as the exit
     * fallback when no draw matrix is given.
     */
    private Matrix mMatrix;
    private int mMenuOffset;
    private int mEnterDuration;
    private int mExitDuration;
    /**
     * Menu views are targeted by instance rather than by transition name, so this must be set
     * before startTransition or onExit iterates it.
     */
    private View[] mMenuView;
    /**
     * Screen size captured at configuration time; updateIsDoTransition compares against it.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    public TransitionManager(AppCompatActivity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * All conditions must hold. For example, extra_has_transition is true, no keyguard is shown,
     * and every runtime permission is granted, which yields true. Missing any one of them yields
     * false. Call this before attachPhotoView, because the transition names are only loaded here.
     */
    public boolean tryConfigTransitionMode(boolean hasKeyguard) {
        SystemUiUtil.setDrawSystemBarBackground(mActivity.getWindow());
        mDoTransition = mActivity.getIntent().getBooleanExtra("extra_has_transition", false) && !hasKeyguard && !haveUnGrantedPermissions();
        mPhotoViewName = mActivity.getString(R.string.extra_photo_common_transition_image_view);
        mMenuViewName = mActivity.getString(R.string.extra_photo_common_transition_menu_view);
        mScreenWidth = ScreenUtils.getScreenWidth(mActivity);
        mScreenHeight = ScreenUtils.getScreenHeight(mActivity);
        return mDoTransition;
    }

    /**
     * Same as the one-argument form, but the transition also requires isTablet to be true.
     */
    public boolean tryConfigTransitionMode(boolean hasKeyguard, boolean isTablet) {
        SystemUiUtil.setDrawSystemBarBackground(mActivity.getWindow());
        mDoTransition = mActivity.getIntent().getBooleanExtra("extra_has_transition", false) && !hasKeyguard && isTablet && !haveUnGrantedPermissions();
        mPhotoViewName = mActivity.getString(R.string.extra_photo_common_transition_image_view);
        mMenuViewName = mActivity.getString(R.string.extra_photo_common_transition_menu_view);
        mScreenWidth = ScreenUtils.getScreenWidth(mActivity);
        mScreenHeight = ScreenUtils.getScreenHeight(mActivity);
        return mDoTransition;
    }

    /**
     * Returns false unless the activity implements PermissionCheckCallback and lists at least one
     * permission of which some are still ungranted. A null or empty list counts as nothing to wait
     * for.
     */
    private boolean haveUnGrantedPermissions() {
        if (mActivity instanceof PermissionCheckHelper.PermissionCheckCallback) {
            String[] needGrantedPermissions = ((PermissionCheckHelper.PermissionCheckCallback) mActivity).getRuntimePermissions();
            if ((needGrantedPermissions != null) && (needGrantedPermissions.length > 0)) {
                String[] unGrantedPermissions = PermissionUtils.getUngrantedPermissions(mActivity, needGrantedPermissions);
                return (unGrantedPermissions != null) && (unGrantedPermissions.length > 0);
            }
        }
        return false;
    }


    public void attachPhotoView(View photoView) {
        photoView.setTransitionName(mPhotoViewName);
    }

    public void attachMenuView(View... menuView) {
        this.mMenuView = menuView;
    }

    /**
     * Gives a view the menu transition name; the menu animation itself targets the views passed to
     * attachMenuView, not this name.
     */
    public void attachUselessView(View uselessView) {
        uselessView.setTransitionName(mMenuViewName);
    }

    /**
     * Does nothing unless a transition was enabled. Width and height fall back to 0 when the
     * extras are absent. The matrix extra must supply the nine values Matrix.setValues reads.
     * Postponing keeps the window from animating until startTransition or cancelEnterTransition
     * runs.
     */
    public void postActivityCreate() {
        if (!mDoTransition || mActivity == null) {
            return;
        }
        Intent intent = mActivity.getIntent();
        mImageWidth = intent.getIntExtra("extra_preview_image_width", 0);
        mImageHeight = intent.getIntExtra("extra_preview_image_height", 0);
        float[] matrix = intent.getFloatArrayExtra("extra_preview_image_matrix");
        mMatrix = new Matrix();
        mMatrix.setValues(matrix);
        Resources res = mActivity.getResources();
        mMenuOffset = res.getDimensionPixelOffset(R.dimen.extra_photo_common_transition_menu_offset);
        mEnterDuration = res.getInteger(R.integer.extra_photo_common_enter_transition_duration);
        mExitDuration = res.getInteger(R.integer.extra_photo_common_exit_transition_duration);

        mActivity.postponeEnterTransition();
        mIsEnterTransitionPostponed = true;
    }

    /**
     * The enter set is installed before the postponement is released, so the window picks it up
     * when it starts. If postponement was never requested, only the configuration step can run.
     */
    public void startTransition(Transition.TransitionListener listener) {
        if (mActivity != null) {
            if (mDoTransition) {
                configureEnterTransition(listener);
            }
            if (mIsEnterTransitionPostponed) {
                mActivity.startPostponedEnterTransition();
                mIsEnterTransitionPostponed = false;
            }
        }
    }

    /**
     * Releases a postponed enter transition without installing a custom set, so the window is not
     * left waiting when setup fails or is abandoned.
     */
    public void cancelEnterTransition() {
        if (mActivity != null && mIsEnterTransitionPostponed) {
            mActivity.startPostponedEnterTransition();
            mIsEnterTransitionPostponed = false;
        }
    }

    public void onExit(boolean isEndingActivity, Matrix drawMatrix, boolean useDrawMatrix) {
        if (mDoTransition) {
            configureExitTransition(isEndingActivity, drawMatrix, useDrawMatrix);
        }
    }

    /**
     * The image is animated from the preview matrix and size, and the menu slides by mMenuOffset.
     * Both share mEnterDuration, and the caller's listener is attached to the whole set.
     */
    private void configureEnterTransition(Transition.TransitionListener listener) {
        TransitionSet set = new TransitionSet();

        Transition imageTransition = new ImageTransition(true, mMatrix, mImageWidth, mImageHeight);
        imageTransition.setInterpolator(new CubicEaseInOutInterpolator());
        imageTransition.addTarget(mPhotoViewName);

        Transition menuTransition = new MenuTransition(mMenuOffset, true, mActivity.getResources());
        menuTransition.setInterpolator(new CubicEaseInOutInterpolator());
        for (View v : mMenuView) {
            menuTransition.addTarget(v);
        }

        set.setDuration(mEnterDuration);
        set.addTransition(imageTransition);
        set.addTransition(menuTransition);
        set.addListener(listener);

        mActivity.getWindow().setSharedElementEnterTransition(set);
    }

    /**
     * Three cases: useDrawMatrix with a non-null drawMatrix animates from the current drawn
     * matrix; useDrawMatrix with null falls back to the launch matrix; otherwise ChangeBounds
     * animates only the view bounds. The menu part mirrors the enter one with isEnter false.
     */
    private void configureExitTransition(boolean isEndingActivity, Matrix drawMatrix, boolean useDrawMatrix) {
        TransitionSet set = new TransitionSet();
        Transition imageTransition;
        if (useDrawMatrix) {
            if (drawMatrix != null) {
                imageTransition = new ImageTransition(false, drawMatrix, mImageWidth, mImageHeight);
            } else {
                imageTransition = new ImageTransition(false, mMatrix, mImageWidth, mImageHeight);
            }
        } else {
            imageTransition = new ChangeBounds();
        }
        imageTransition.setInterpolator(new CubicEaseOutInterpolator());
        imageTransition.addTarget(mPhotoViewName);

        Transition menuTransition = new MenuTransition(mMenuOffset, false, mActivity.getResources());
        menuTransition.setInterpolator(new CubicEaseOutInterpolator());
        for (View v : mMenuView) {
            menuTransition.addTarget(v);
        }
        set.addTransition(imageTransition);
        set.addTransition(menuTransition);
        set.setDuration(mExitDuration);
        mActivity.getWindow().setSharedElementReturnTransition(set);
    }

    public void onTransitionDestroy() {
        removeActivityFromTransitionManager(mActivity);
    }

    public void onDestroy() {
    }

    public boolean hasTransition() {
        return mDoTransition;
    }

    /**
     * For example, if 1080x2400 was cached and a rotation now reports 2400x1080, transitions are
     * disabled and both window transitions are cleared, so later calls return false.
     */
    public boolean updateIsDoTransition() {
        int newWidth = ScreenUtils.getScreenWidth(mActivity);
        int newHeight = ScreenUtils.getScreenHeight(mActivity);
        if (newWidth != mScreenWidth || newHeight != mScreenHeight) {
            mDoTransition = false;
            if (mActivity != null) {
                WindowCompat.setSharedElementEnterTransition(mActivity.getWindow(), null);
                WindowCompat.setSharedElementReturnTransition(mActivity.getWindow(), null);
            }
        }
        return mDoTransition;
    }

    /**
     * Reads the private static sRunningTransitions of the framework TransitionManager, a
     * per-thread weak reference to a map from scene roots to running transitions. It then removes
     * the activity's decor view key so that map stops referring to it. Any reflection failure is
     * only logged.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    private static void removeActivityFromTransitionManager(AppCompatActivity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        try {
            // Retrieve the field of `sRunningTransitions` from `TransitionManager` class
            Field runningTransitionsField = android.transition.TransitionManager.class.getDeclaredField("sRunningTransitions");

            // Allow access to the private field
            runningTransitionsField.setAccessible(true);
            // Access the field
            ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>> runningTransitions =
                    (ThreadLocal<WeakReference<ArrayMap<ViewGroup, ArrayList<Transition>>>>) runningTransitionsField.get(android.transition.TransitionManager.class);

            // Each level can be empty: no ThreadLocal, no value for this thread, or a weak
            // reference that was already cleared.
            if (runningTransitions == null || runningTransitions.get() == null || runningTransitions.get().get() == null) {
                return;
            }
            ArrayMap map = runningTransitions.get().get();
            View decorView = activity.getWindow().getDecorView();
            if (map.containsKey(decorView)) {
                map.remove(decorView);
            }
        } catch (NoSuchFieldException e) {
            Log.e("TransitionManager", "Failed to find sRunningTransitions field", e);
        } catch (IllegalAccessException e) {
            Log.e("TransitionManager", "Failed to access sRunningTransitions field", e);
        } catch (Exception e) {
            Log.e("TransitionManager", "Unexpected error occurred", e);
        }
    }
}
