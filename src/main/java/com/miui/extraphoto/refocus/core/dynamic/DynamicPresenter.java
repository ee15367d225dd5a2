/*
 * Registers the dynamic-video refocus mode. It supplies the title, builds DynamicOperatingFragment
 * under the "dynamic:menu" tag, offers no gesture fragment, and enables itself only for portrait
 * types that AlgoManager accepts.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import androidx.fragment.app.Fragment;

import com.miui.extraphoto.R;
import com.miui.extraphoto.refocus.DualPhotoEffectPresenter;
import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.AlgoManager;

public class DynamicPresenter extends DualPhotoEffectPresenter {
    private static final String TAG_FRAGMENT = "dynamic";
    private static final String TAG_OPERATING_FRAGMENT = TAG_FRAGMENT + ":menu";

    /**
     * The private constructor leaves generatePresenter as the only way to get an instance.
     */
    private DynamicPresenter() {
    }

    @Override
    public int getTitleStringRes() {
        return R.string.refocus_type_video;
    }

    @Override
    public String getOperatingFragmentTag() {
        return TAG_OPERATING_FRAGMENT;
    }

    @Override
    public String getGestureFragmentTag() {
        // Null here and from generateGestureFragment means this mode has no gesture layer.
        return null;
    }

    @Override
    public Fragment generateOperatingFragment() {
        return new DynamicOperatingFragment();
    }

    @Override
    public Fragment generateGestureFragment() {
        return null;
    }

    @Override
    public boolean support(PhotoInfoProvider photoInfoProvider) {
        return AlgoManager.supportDynamic(photoInfoProvider.getPortraitType());
    }

    public static DualPhotoEffectPresenter generatePresenter() {
        return new DynamicPresenter();
    }
}
