/*
 * Registers the static refocus adjust effect. support() records the photo's portrait type and asks
 * AlgoManager whether adjusting applies to it; generateGestureFragment then branches on that
 * stored type, so support must be called first or the default branch is used. The operating
 * fragment is always an AdjustOperatingFragment.
 */
package com.miui.extraphoto.refocus.core.adjuest;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.miui.extraphoto.R;
import com.miui.extraphoto.refocus.DualPhotoEffectPresenter;
import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.AlgoManager;

public class AdjustPresenter extends DualPhotoEffectPresenter {
    private static final String TAG = "AdjustPresenter";

    private static final String TAG_FRAGMENT = "adjust";
    private static final String TAG_OPERATING_FRAGMENT  = "adjust:menu";
    private static final String TAG_GESTURE_FRAGMENT = "adjust:gesture";

    private String mPortraitType;

    @Override
    public int getTitleStringRes() {
        return R.string.refocus_type_static;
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
        return new AdjustOperatingFragment();
    }

    @Override
    public Fragment generateGestureFragment() {
        // Only "soft-portrait-enc" gets no gesture fragment; null or empty, "soft-portrait" and
        // all other types get AdjustGestureFragment.
        if (TextUtils.isEmpty(mPortraitType)) {
            return new AdjustGestureFragment();
        }
        switch (mPortraitType) {
            case "soft-portrait":
                return new AdjustGestureFragment();
            case "soft-portrait-enc":
                return null;
            default:
                return new AdjustGestureFragment();
        }
    }

    /**
     * Private, so instances are created only through generatePresenter.
     */
    private AdjustPresenter() {

    }

    @Override
    public boolean support(PhotoInfoProvider photoInfoProvider) {
        mPortraitType = photoInfoProvider.getPortraitType();
        return AlgoManager.supportAdjust(mPortraitType);
    }

    public static DualPhotoEffectPresenter generatePresenter() {
        return new AdjustPresenter();
    }

}
