package com.miui.extraphoto.common.feature.watermark;

import android.graphics.Bitmap;

/**
 * A sub-image stored at the end of the photo data: offset counts back from the end, rotation -1
 * follows the photo's orientation.
 */
public class SubImage {
    public int width;
    public int height;
    public int length;
    public int offset;
    public int paddingX;
    public int paddingY;
    public int rotation = -1;
    public int type;
    public int location_enabled;
    public int time_enabled;
    public Bitmap renderBitmap;
}
