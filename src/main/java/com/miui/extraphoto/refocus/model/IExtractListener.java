/*
 * Callbacks for when basic parsing ends, reporting whether the photo has depth data, and for when
 * the transition bitmap has loaded.
 */
package com.miui.extraphoto.refocus.model;

import android.graphics.Bitmap;

public interface IExtractListener {
    /**
     * 简单解析结束
     */
    void onLoadFinished(boolean isDepthPhoto);

    /**
     * effect相关间接加载完毕
     */
    void onTransitionBitmapLoaded(Bitmap originImage);
}
