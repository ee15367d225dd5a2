/*
 * Builds, once at construction, the array of effect presenters (refocus, dynamic, relighting,
 * movie relighting) that the given photo supports, in that fixed order. Callers read the array and
 * ask which index matches the photo's current effect.
 */
package com.miui.extraphoto.refocus;

import android.util.Log;

import com.miui.extraphoto.refocus.core.adjuest.AdjustPresenter;
import com.miui.extraphoto.refocus.core.dynamic.DynamicPresenter;
import com.miui.extraphoto.refocus.core.relighting.MovieRelightingPresenter;
import com.miui.extraphoto.refocus.core.relighting.RelightingPresenter;

import java.util.ArrayList;
import java.util.List;

class DualPhotoEffectManager {

    private static final String TAG = "DualPhotoEffectManager";
    private static final int EFFECT_REFOCUS = 1;
    private static final int EFFECT_DYNAMIC = 2;
    private static final int EFFECT_RELIGHTING = 3;
    private static final int EFFECT_MOVIE_RELIGHTING = 4;

    /**
     * Sets the order in which presenters are created and stored in mPresenters.
     */
    private final int[] mEffects;

    /**
     * Stays null, not empty, when no presenter supports the photo, so getPresenters returns null
     * in that case.
     */
    private DualPhotoEffectPresenter[] mPresenters;

    DualPhotoEffectManager(PhotoInfoProvider photoInfoProvider) {
        mEffects = new int[]{EFFECT_REFOCUS, EFFECT_DYNAMIC, EFFECT_RELIGHTING, EFFECT_MOVIE_RELIGHTING};
        generateSupportEffects(photoInfoProvider);
    }

    private void generateSupportEffects(PhotoInfoProvider photoInfoProvider) {
        List<DualPhotoEffectPresenter> presenterList = new ArrayList<DualPhotoEffectPresenter>();
        for (int effect : mEffects) {
            DualPhotoEffectPresenter presenter = generatePresenter(effect);
            // A null presenter is skipped, and so is one whose support check rejects the photo.
            if (presenter != null && presenter.support(photoInfoProvider)) {
                presenterList.add(presenter);
            }
        }
        Log.d(TAG,"methods is generateSupportEffects,presenterList size is "+presenterList.size());
        if (!presenterList.isEmpty()) {
            mPresenters = new DualPhotoEffectPresenter[presenterList.size()];
            presenterList.toArray(mPresenters);
        }
    }

    public DualPhotoEffectPresenter[] getPresenters() {
        return mPresenters;
    }

    /**
     * Returns the first index whose presenter matches, or 0 when none does. For example, with
     * [refocus, relighting] where only relighting matches, it returns 1.
     */
    public int findCurrentEffectPresenter(PhotoInfoProvider photoInfoProvider) {
        for (int i = 0; i < mPresenters.length; i++) {
            DualPhotoEffectPresenter presenter = mPresenters[i];
            if (presenter.isMatchEffect(photoInfoProvider)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Maps an effect id to that class's factory result; an unknown id gives null.
     */
    private static DualPhotoEffectPresenter generatePresenter(int effect) {
        switch (effect) {
            case EFFECT_REFOCUS:
                return AdjustPresenter.generatePresenter();
            case EFFECT_DYNAMIC:
                return DynamicPresenter.generatePresenter();
            case EFFECT_RELIGHTING:
                return RelightingPresenter.generatePresenter();
            case EFFECT_MOVIE_RELIGHTING:
                return MovieRelightingPresenter.generatePresenter();
            default:
                return null;
        }
    }
}
