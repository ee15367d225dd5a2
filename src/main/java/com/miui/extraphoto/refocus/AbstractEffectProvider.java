package com.miui.extraphoto.refocus;

import androidx.fragment.app.Fragment;

/**
 * Describes one photo effect: its entry label, its operating fragment and whether a given photo
 * supports it.
 */
public abstract class AbstractEffectProvider {
    /**
     * 生成操作 Fragment
     * */
    public abstract Fragment generateOperatingFragment();

    /**
     * 返回操作 Fragment 的标签
     * */
    public abstract String getOperatingFragmentTag();


    /**
     * 返回操作选择 RadioButton 的文字内容
     * */
    public abstract int getTitleStringRes();

    /**
     *判断照片是否支持次效果
     * 只有支持，才会生成入口
     * */
    public abstract boolean support(IPhotoInfoProvider provider);
}
