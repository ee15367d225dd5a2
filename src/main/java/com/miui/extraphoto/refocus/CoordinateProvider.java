/*
 * Declares getting the image display rectangle and mapping points between bitmap and view
 * coordinates.
 */
package com.miui.extraphoto.refocus;

import android.graphics.RectF;

public interface CoordinateProvider {
    void getImageDisplayRect(RectF rect);

    void convertPointFromBitmapToView(float[] point);

    void convertPointFromViewToBitmap(float[] point);
}
