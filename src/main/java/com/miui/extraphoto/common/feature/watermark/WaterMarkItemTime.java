/*
 * Places a time watermark at the bottom right of the drawing surface. Its size comes from the
 * layout data when that is valid, and otherwise from the bitmap scaled by surface height over
 * image height, with margins derived from the shorter surface side.
 */
package com.miui.extraphoto.common.feature.watermark;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.miui.extraphoto.common.gles.utils.TextureUtils;
import com.miui.extraphoto.common.utils.ImageUtils;

class WaterMarkItemTime extends WaterMarkItem {

    WaterMarkItemTime(Bitmap bitmap, WaterMarkPosition position) {
        super(bitmap, position);
    }

    @Override
    void generatePosition(int surfaceWidth, int surfaceHeight, int imageWidth, int imageHeight, int orientation) {
        RectF surfaceRect = new RectF(0, 0, surfaceWidth, surfaceHeight);
        float scale = surfaceHeight / (float) imageHeight;
        int watermarkWidth;
        int watermarkHeight;
        int leftMargin;
        int rightMargin;
        if (mWaterMarkPosition != null && mWaterMarkPosition.isValid()) {
            watermarkWidth = Math.round(mWaterMarkPosition.getSubImage().width * scale);
            watermarkHeight = Math.round(mWaterMarkPosition.getSubImage().height * scale);
            leftMargin = Math.round(mWaterMarkPosition.getSubImage().paddingX * scale);
            rightMargin = Math.round(mWaterMarkPosition.getSubImage().paddingY * scale);
        } else {
            float ratio = Math.min(surfaceWidth, surfaceHeight) / 1080f;
            watermarkWidth = Math.round(mWaterMarkBitmap.getWidth() * scale);
            watermarkHeight = Math.round(mWaterMarkBitmap.getHeight() * scale);
            // Fallback margins: the horizontal one scales the constant by the shorter side against
            // 1080, and the vertical one subtracts 13% of half the mark's height. With a shorter
            // side of 1080 and a mark 100 pixels high, that is 44 and 44 - 6 = 38, and both are
            // then rounded down to even.
            int eightyFivePadding = (int) (Math.round(43.687002653 * ratio));
            int fivePadding = eightyFivePadding - (int) (0.13f * watermarkHeight / 2);
            leftMargin = eightyFivePadding & ~1;
            rightMargin = fivePadding & ~1;
        }
        processWaterMarkRect(mWaterMarkRect, surfaceRect, watermarkWidth, watermarkHeight, leftMargin, rightMargin, orientation);
        TextureUtils.configGLPositionByRect(mWaterMarkPositions, mWaterMarkRect, surfaceRect);
        TextureUtils.configTextureCoodByDegree(360 - ImageUtils.getDegreeByOrientation(orientation), mWaterMarkTextureCood);
    }

    @Override
    void onResolveWaterMarkPosition(RectF outRect, RectF targetRect, float tipWidth, float tipHeight, float leftMargin, float rightMargin) {
        // Bottom right: the horizontal margin is taken in from the right edge and the vertical one
        // up from the bottom, and the mark extends left and up from that corner.
        outRect.right = targetRect.right - leftMargin;
        outRect.bottom = targetRect.bottom - rightMargin;
        outRect.left = outRect.right - tipWidth;
        outRect.top = outRect.bottom - tipHeight;
    }
}
