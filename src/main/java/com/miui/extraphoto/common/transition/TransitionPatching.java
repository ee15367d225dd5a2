/*
 * Uses reflection on framework internals to drop references the platform keeps to an activity.
 * onActivityDestroy removes its decor view from the running-transitions map, and
 * clearAnimationHandler empties the current thread's animation callback list.
 * initEnterTransitionClear hooks the activity's lifecycle so that after start its enter transition
 * coordinator is captured into one shared field, then has its activity pointer nulled on destroy.
 * Every reflective step catches its exceptions and logs, except the setField call in
 * clearEnterTransitionActivity.
 */
package com.miui.extraphoto.common.transition;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.View;

import com.miui.extraphoto.common.utils.ReflectUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

public class TransitionPatching {

    /**
     * Single slot shared by the two lifecycle callbacks; a later capture replaces an earlier one.
     */
    private Object enterTransition = null;

    /**
     * Same lookup as TransitionManager's removal, reading the map stored for the calling thread; a
     * debug line is logged only when the decor view was actually present.
     */
    public void onActivityDestroy(Activity activity) {
        try {
            Field runningTransitionsField = android.transition.TransitionManager.class.getDeclaredField("sRunningTransitions");
            runningTransitionsField.setAccessible(true);
            ThreadLocal runningTransitions = (ThreadLocal) runningTransitionsField.get(android.transition.TransitionManager.class);
            if (runningTransitions != null && runningTransitions.get() != null && ((WeakReference) runningTransitions.get()).get() != null) {
                ArrayMap map = (ArrayMap) ((WeakReference) runningTransitions.get()).get();
                View decorView = activity.getWindow().getDecorView();
                if (map.containsKey(decorView)) {
                    map.remove(decorView);
                    Log.d("TransitionPatching", "remove activity from TransitionManager.");
                }
            }
        } catch (Exception e) {
            Log.w("TransitionPatching", "remove activity from TransitionManager error.\n", e);
        }
    }

    /**
     * Clears the whole mAnimationCallbacks list of this thread's AnimationHandler, which drops
     * every pending frame callback on the thread, not only this activity's.
     */
    public void clearAnimationHandler() {
        try {
            Class<?> animationHandlerClz = Class.forName("android.animation.AnimationHandler");
            Field sAnimatorHandlerField = animationHandlerClz.getDeclaredField("sAnimatorHandler");
            sAnimatorHandlerField.setAccessible(true);
            ThreadLocal sAnimatorHandler = (ThreadLocal) sAnimatorHandlerField.get(animationHandlerClz);
            if (sAnimatorHandler != null && sAnimatorHandler.get() != null) {
                List<?> mAnimationCallbacks = (List<?>) ReflectUtils.getField("android.animation.AnimationHandler", sAnimatorHandler.get(), "mAnimationCallbacks");
                mAnimationCallbacks.clear();
            }
        } catch (Exception e) {
            Log.w("TransitionPatching", "clearAnimationHandler error.\n", e);
        }
    }

    /**
     * Callbacks registered on an Activity report only that activity, so the capture and clear
     * below apply to the activity passed in.
     */
    public void initEnterTransitionClear(Activity activity) {
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPostStarted(Activity a) {
                // Runs after onStart has completed, when the enter transition coordinator for this
                // start is read.
                registerEnterTransitionActivity(a);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Destruction is the point where the captured coordinator's back-reference to the
                // activity is cut.
                clearEnterTransitionActivity();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Follows Activity.mActivityTransitionState to its mEnterTransitionCoordinator and stores
     * whatever that holds, possibly null. If the state object itself is null, the previous value
     * stays.
     */
    private void registerEnterTransitionActivity(Activity activity) {
        Log.w("TransitionPatching", "registerEnterTransitionActivity");
        if (activity != null) {
            try {
                Object transitionState = ReflectUtils.getField("android.app.Activity", activity, "mActivityTransitionState");
                if (transitionState != null) {
                    enterTransition = ReflectUtils.getField("android.app.ActivityTransitionState", transitionState, "mEnterTransitionCoordinator");
                }
            } catch (Exception e) {
                Log.w("TransitionPatching", "registerEnterTransitionActivity occurs error.\n", e);
            }
        }
    }

    /**
     * Nulls the coordinator's mActivity field and then forgets the coordinator, so a second
     * destroy does nothing.
     */
    private void clearEnterTransitionActivity() {
        if (enterTransition != null) {
            ReflectUtils.setField("android.app.EnterTransitionCoordinator", enterTransition, "mActivity", null);
            enterTransition = null;
        }
    }
}
