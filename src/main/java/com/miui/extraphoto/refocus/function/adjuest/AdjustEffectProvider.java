/*
 * Describes the refocus effect titled refocus_type_static: a new AdjustMenuFragment on each
 * request, the tag it is stored under, its tab title, and whether a photo supports it according to
 * AlgoManager.
 */
package com.miui.extraphoto.refocus.function.adjuest;

import androidx.fragment.app.Fragment;

import com.miui.extraphoto.refocus.AbstractEffectProvider;
import com.miui.extraphoto.refocus.IPhotoInfoProvider;
import com.miui.extraphoto.refocus.R;
import com.miui.extraphoto.refocus.algorithm.AlgoManager;

public class AdjustEffectProvider extends AbstractEffectProvider {
    /**
     * Used as the fragment tag, so RefocusActivity finds an existing AdjustMenuFragment by this
     * string instead of adding another.
     */
    private static final String TAG = "AdjustMenuFragment";

    public static AbstractEffectProvider generatePresenter() {
        return new AdjustEffectProvider();
    }

    @Override
    public Fragment generateOperatingFragment() {
        return new AdjustMenuFragment();
    }

    @Override
    public String getOperatingFragmentTag() {
        return TAG;
    }

    @Override
    public int getTitleStringRes() {
        return R.string.refocus_type_static;
    }

    @Override
    public boolean support(IPhotoInfoProvider provider) {
        return AlgoManager.supportAdjust(provider.getPortraitType(), provider.useSameBokehAlgo());
    }
}
