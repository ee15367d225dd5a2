/*
 * Builds, from one photo's info, the set of effect providers that support that photo and hands it
 * out as an array. The constructor runs each code in mEffects through generatePresenter and keeps
 * only the providers whose support check passes. It stores them in mPresenters.
 */
package com.miui.extraphoto.refocus;

import android.util.Log;

import com.miui.extraphoto.refocus.function.adjuest.AdjustEffectProvider;

import java.util.ArrayList;
import java.util.List;

public class EffectManager {
    // effect type 1: adjust
    private final int[] mEffects = new int[]{
            1
    };

    private AbstractEffectProvider[] mPresenters;

    public EffectManager(IPhotoInfoProvider provider) {
        generateSupportEffects(provider);
    }

    private void generateSupportEffects(IPhotoInfoProvider provider) {
        List<AbstractEffectProvider> presenterList = new ArrayList<>();
        for (int effect : mEffects) {
            AbstractEffectProvider presenter = generatePresenter(effect);
            if (presenter != null && presenter.support(provider)) {
                presenterList.add(presenter);
            }
        }

        Log.d("DualPhotoEffectManager", "methods is generateSupportEffects,presenterList size is " + presenterList.size());

        // When no provider qualifies, mPresenters stays null rather than becoming an empty array,
        // so getPresenters returns null.
        if (!presenterList.isEmpty()) {
            mPresenters = new AbstractEffectProvider[presenterList.size()];
            presenterList.toArray(mPresenters);
        }
    }

    public AbstractEffectProvider[] getPresenters() {
        return mPresenters;
    }

    private static AbstractEffectProvider generatePresenter(int effectType) {
        switch (effectType) {
            case 1:
                return AdjustEffectProvider.generatePresenter();
        }
        // Codes other than 1 fall through to null, which generateSupportEffects skips.
        return null;
    }
}
