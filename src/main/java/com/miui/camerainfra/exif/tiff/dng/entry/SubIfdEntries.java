/*
 * Indexes the sub-IFD tag list once, when the class loads: by tag number in the reading map and by
 * tag name in the writing map. The getters return these shared static tables and the source array
 * to the AbsIfdEntries base.
 */
package com.miui.camerainfra.exif.tiff.dng.entry;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.camerainfra.exif.tiff.base.AbsIfdEntries;
import com.miui.camerainfra.exif.tiff.dng.IFDTAG;

import java.util.HashMap;

public class SubIfdEntries extends AbsIfdEntries {
    private static ExifInterface.ExifTag[] IFD_TIFF_SUB = IFDTAG.IFD_TIFF_SUB;
    private static final HashMap sExifTagMapsForReading = new HashMap();
    private static final HashMap sExifTagMapsForWriting = new HashMap();

    static {
        ExifInterface.ExifTag[] subTags = IFD_TIFF_SUB;
        HashMap readingMap = sExifTagMapsForReading;
        HashMap writingMap = sExifTagMapsForWriting;
        // A later tag with the same number or name replaces the earlier entry in that map, so each
        // map keeps one tag per key.
        for (ExifInterface.ExifTag exifTag : subTags) {
            readingMap.put(Integer.valueOf(exifTag.number), exifTag);
            writingMap.put(exifTag.name, exifTag);
        }
    }

    @Override
    public ExifInterface.ExifTag[] getExifTag() {
        return IFD_TIFF_SUB;
    }

    @Override
    public HashMap getReading() {
        return sExifTagMapsForReading;
    }

    @Override
    public HashMap getWriting() {
        return sExifTagMapsForWriting;
    }
}
