/*
 * Supplies the relighting effect to the dual-photo editor: a title, the tags and factories for its
 * operating and gesture fragments, and two checks on a photo. One decides whether relighting can
 * run for the photo's portrait and relight types, and one decides whether the photo already
 * carries a relighting result.
 */
package com.miui.extraphoto.refocus.core.relighting;

import androidx.fragment.app.Fragment;

import com.miui.extraphoto.R;
import com.miui.extraphoto.refocus.DualPhotoEffectPresenter;
import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.AlgoManager;

public class RelightingPresenter extends DualPhotoEffectPresenter {
    private static final String TAG_FRAGMENT = "relighting";
    private static final String TAG_GESTURE_FRAGMENT = "relighting:gesture";
    private static final String TAG_OPERATING_FRAGMENT = "relighting:menu";

    /**
     * The constructor is private, so the only way to get an instance is the static
     * generatePresenter factory.
     */
    private RelightingPresenter() {}

    @Override
    public int getTitleStringRes() {
        return R.string.refocus_type_relighting;
    }

    @Override
    public String getOperatingFragmentTag() {
        return TAG_OPERATING_FRAGMENT;
    }

    @Override
    public String getGestureFragmentTag() {
        return TAG_GESTURE_FRAGMENT;
    }

    @Override
    public Fragment generateOperatingFragment() {
        return new RelightingOperatingFragment();
    }

    @Override
    public Fragment generateGestureFragment() {
        return new RelightingGestureFragment();
    }

    @Override
    public boolean support(PhotoInfoProvider photoInfoProvider) {
        // Support is decided entirely by AlgoManager, from the portrait type and relight type that
        // the photo reports.
        return AlgoManager.supportRelighting(photoInfoProvider.getPortraitType(), photoInfoProvider.getRelightType());
    }

    @Override
    public boolean isMatchEffect(PhotoInfoProvider photoInfoProvider) {
        // A stored relighting index above zero counts as an applied effect, so an index of 0 or
        // below is treated as no relighting.
        return photoInfoProvider.getRelightingIndex() > 0;
    }

    public static DualPhotoEffectPresenter generatePresenter() {
        return new RelightingPresenter();
    }
}
