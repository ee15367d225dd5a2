/*
 * Describes the movie relighting effect to the dual-photo editor. It gives the title and fragment
 * tags, creates the fragments, and decides when a photo supports the effect or already carries it.
 * Instances come only from generatePresenter.
 */
package com.miui.extraphoto.refocus.core.relighting;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miui.extraphoto.R;
import com.miui.extraphoto.refocus.DualPhotoEffectPresenter;
import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.AlgoManager;

public class MovieRelightingPresenter extends DualPhotoEffectPresenter {
    private static final String TAG_FRAGMENT = "movie_relighting";
    /**
     * The tags resolve to "movie_relighting:menu" and "movie_relighting:gesture".
     */
    private static final String TAG_OPERATING_FRAGMENT = TAG_FRAGMENT + ":menu";
    private static final String TAG_GESTURE_FRAGMENT = TAG_FRAGMENT + ":gesture";

    @Override
    public int getTitleStringRes() {
        return R.string.refocus_type_movie_relighting;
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
        // Reuses the general relighting operating fragment and switches it to movie mode through
        // the isMovieRelighting argument.
        RelightingOperatingFragment fragment = new RelightingOperatingFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isMovieRelighting", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Fragment generateGestureFragment() {
        return new RelightingGestureFragment();
    }

    @Override
    public boolean support(PhotoInfoProvider photoInfoProvider) {
        // Support depends on both the portrait type and the relight type, as decided by
        // AlgoManager.
        return AlgoManager.supportMovieRelighting(photoInfoProvider.getPortraitType(), photoInfoProvider.getRelightType());
    }

    @Override
    public boolean isMatchEffect(PhotoInfoProvider photoInfoProvider) {
        // An index of 0 counts as no relighting applied; any positive index matches.
        return photoInfoProvider.getRelightingIndex() > 0;
    }

    /**
     * Private, so callers go through generatePresenter.
     */
    private MovieRelightingPresenter() {
    }

    public static DualPhotoEffectPresenter generatePresenter() {
        return new MovieRelightingPresenter();
    }
}
