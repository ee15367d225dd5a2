/*
 * Watermark item whose placement hooks do nothing, so generatePosition leaves its rect and
 * coordinate arrays untouched; it only carries the bitmap and the layout data held by the base
 * class.
 */
package com.miui.extraphoto.common.feature.watermark;

import android.graphics.Bitmap;
import android.graphics.RectF;

class WaterMarkItemMadrid extends WaterMarkItem {

    WaterMarkItemMadrid(Bitmap bitmap, WaterMarkPosition position) {
        super(bitmap, position);
    }

    @Override
    void generatePosition(int surfaceWidth, int surfaceHeight, int imageWidth, int imageHeight, int orientation) {
        // no-op
    }

    @Override
    void onResolveWaterMarkPosition(RectF outRect, RectF targetRect, float tipWidth, float tipHeight, float leftMargin, float rightMargin) {
        // no-op
    }

}
