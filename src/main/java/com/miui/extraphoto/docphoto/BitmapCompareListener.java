package com.miui.extraphoto.docphoto;

/**
 * Callbacks that switch the display between the original bitmap and the processed preview.
 */
public interface BitmapCompareListener {
    void showOriginBitmap();

    void showPreviewBitmap();
}
