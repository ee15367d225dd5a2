/*
 * ViewPager2 adapter with the same order as CropAdapter: page 0 is the original photo and page n
 * is crop entry n-1. Each fragment it creates is stored by position in a map, and getFragment
 * returns the stored one. For a position with no stored fragment, getFragment creates one that the
 * pager itself did not request.
 */
package com.miui.extraphoto.autocrop;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PreviewStateAdapter extends FragmentStateAdapter   {

    private List<AICropData> mAiCropDataList;
    private Map<Integer, Fragment> map = new LinkedHashMap<>();

    public PreviewStateAdapter(Fragment fragment, List list) {
        super(fragment.getChildFragmentManager(),fragment.getLifecycle());
        mAiCropDataList = list;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        AICropData cropData = null;
        if (position == 0) {
            cropData = null;
        } else {
            AICropData cropDatalist = mAiCropDataList.get(position -1);
            cropData = cropDatalist;
        }
        Fragment fragment = PreviewItemFragment.newInstance(cropData);
        // A new fragment for the same position replaces the earlier map entry, and entries are
        // kept when the pager removes fragments.
        map.put(position,fragment);
        return fragment;
    }

    public Fragment getFragment(int position) {
        Fragment fragment = map.get(position);
        if (fragment == null) {
            return  createFragment(position);
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        return mAiCropDataList.size() + 1;
    }
}
