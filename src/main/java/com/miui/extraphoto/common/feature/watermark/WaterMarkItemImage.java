/*
 * Places an image watermark at the bottom left of the drawing surface. When the layout data is
 * valid, sizes come from it, scaled from image height to surface height. Otherwise they come from
 * three dimension ratios read once in the constructor and scaled by the shorter surface side
 * against 1080. The placed rect is then turned into GL positions and texture coordinates for the
 * orientation.
 */
package com.miui.extraphoto.common.feature.watermark;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.Log;
import android.util.TypedValue;

import com.miui.extraphoto.common.R;
import com.miui.extraphoto.common.gles.utils.TextureUtils;
import com.miui.extraphoto.common.utils.ImageUtils;

class WaterMarkItemImage extends WaterMarkItem {

    private final float mDualCameraWaterMarkSizeRatio;
    private final float mDualCameraWaterMarkPaddingXRatio;
    private final float mDualCameraWaterMarkPaddingYRatio;

    WaterMarkItemImage(Bitmap bitmap, WaterMarkPosition position, Resources resources) {
        super(bitmap, position);
        // A missing or unreadable dimension becomes 0, which gives a zero-sized mark and zero
        // margins in the fallback path.
        mDualCameraWaterMarkSizeRatio = getResourceFloat(resources, R.dimen.dualcamera_watermark_size_ratio, 0f);
        mDualCameraWaterMarkPaddingXRatio = getResourceFloat(resources, R.dimen.dualcamera_watermark_padding_x_ratio, 0f);
        mDualCameraWaterMarkPaddingYRatio = getResourceFloat(resources, R.dimen.dualcamera_watermark_padding_y_ratio, 0f);
    }

    @Override
    void generatePosition(int surfaceWidth, int surfaceHeight, int imageWidth, int imageHeight, int orientation) {
        RectF surfaceRect = new RectF(0, 0, surfaceWidth, surfaceHeight);
        // Layout data is in image pixels; the height ratio maps it onto the surface, so a
        // 2000-pixel-tall image on a 1000-pixel-tall surface halves every value.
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
            // & ~1 rounds down to an even value, and the width keeps the bitmap's aspect ratio.
            // With a ratio of 1.5 and a size ratio of 60 the height is 90, and a 300 x 100 bitmap
            // then gives a width of 270.
            watermarkHeight = (Math.round(ratio * mDualCameraWaterMarkSizeRatio) & ~1);
            watermarkWidth = (mWaterMarkBitmap.getWidth() * watermarkHeight / mWaterMarkBitmap.getHeight()) & ~1;
            leftMargin = (Math.round(ratio * mDualCameraWaterMarkPaddingXRatio) & ~1);
            rightMargin = (Math.round(ratio * mDualCameraWaterMarkPaddingYRatio) & ~1);
        }

        processWaterMarkRect(mWaterMarkRect, surfaceRect, watermarkWidth, watermarkHeight, leftMargin, rightMargin, orientation);
        TextureUtils.configGLPositionByRect(mWaterMarkPositions, mWaterMarkRect, surfaceRect);
        // Texture coordinates are turned by 360 minus the orientation degree, the opposite turn to
        // the one processWaterMarkRect applies to the frame.
        TextureUtils.configTextureCoodByDegree(360 - ImageUtils.getDegreeByOrientation(orientation), mWaterMarkTextureCood);
    }

    private static float getResourceFloat(Resources resources, int id, float defaultValue) {
        final TypedValue value = new TypedValue();
        try {
            // resolveRefs is true, so a reference to another resource is followed to its value;
            // any failure is logged with the id in hex and the default is returned.
            resources.getValue(id, value, true);
            return value.getFloat();
        } catch (Exception e) {
            Log.e("WaterMarkItemImage", "Missing resource " + Integer.toHexString(id));
        }
        return defaultValue;
    }

    @Override
    void onResolveWaterMarkPosition(RectF outRect, RectF targetRect, float tipWidth, float tipHeight, float leftMargin, float rightMargin) {
        // Bottom left: the horizontal margin is taken from the left edge and the vertical margin
        // up from the bottom. With margins 20 and 30, a 100 x 40 mark and a target bottom of 1000,
        // the rect is (20, 930, 120, 970).
        outRect.left = leftMargin;
        outRect.bottom = targetRect.bottom - rightMargin;
        outRect.right = outRect.left + tipWidth;
        outRect.top = outRect.bottom - tipHeight;
    }
}
