/*
 * Base type for one dual-photo effect. A subclass supplies gesture and operating fragments with
 * their tags, a title string resource, and a support check for a photo. isMatchEffect defaults to
 * false.
 */
package com.miui.extraphoto.refocus;

import androidx.fragment.app.Fragment;

public abstract class DualPhotoEffectPresenter {
    protected static final String TAG_GESTURE_FRAGMENT = ":gesture";
    protected static final String TAG_OPERATING_FRAGMENT = ":menu";

    public abstract Fragment generateGestureFragment();

    public abstract Fragment generateOperatingFragment();

    public abstract boolean support(PhotoInfoProvider photoInfoProvider);

    public boolean isMatchEffect(PhotoInfoProvider photoInfoProvider) {
        return false;
    }

    public abstract int getTitleStringRes();

    public abstract String getOperatingFragmentTag();

    public abstract String getGestureFragmentTag();
}
