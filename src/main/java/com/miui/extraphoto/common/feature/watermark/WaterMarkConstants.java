/*
 * Shared watermark constants: two EXIF tag ids as shorts, and string names for the watermark tags
 * and their offset, length, size and padding attributes.
 */
package com.miui.extraphoto.common.feature.watermark;

public interface WaterMarkConstants {
    /**
     * The cast is needed because 0x8892 exceeds Short.MAX_VALUE, so the stored short is negative.
     */
    short EXIF_WATER_MARK = (short) 0x8892;
    short EXIF_WATER_MARK_TIME = (short) 0x8893;
    String TAG_WATER_MARK_IMAGE = "lenswatermark";
    String TAG_WATER_MARK_TIME = "timewatermark";
    String TAG_WATER_MARK_ATTR_OFFSET = "offset";
    String TAG_WATER_MARK_ATTR_LENGTH = "length";
    String TAG_WATER_MARK_ATTR_WIDTH = "width";
    String TAG_WATER_MARK_ATTR_HEIGHT = "height";
    String TAG_WATER_MARK_ATTR_PADDING_X = "paddingx";
    String TAG_WATER_MARK_ATTR_PADDING_Y = "paddingy";
}
