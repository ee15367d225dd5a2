/*
 * Builds the primary-IFD tag tables once, when the class loads, and shares them through static
 * maps. TIFF tags and EXIF tags are merged by tag number, and a TIFF tag keeps its slot when an
 * EXIF tag has the same number. The merged set is then indexed by number for reading and by name
 * for writing. The three getters hand these tables to the AbsIfdEntries base, which is constructed
 * with the ExifInterface.
 */
package com.miui.camerainfra.exif.tiff.dng.entry;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.camerainfra.exif.tiff.base.AbsIfdEntries;
import com.miui.camerainfra.exif.tiff.dng.IFDTAG;

import java.util.HashMap;
import java.util.Map;

public class PrimaryIfdEntries extends AbsIfdEntries {
    private static ExifInterface.ExifTag[] IFD_PRIMARY_TAGS;
    private static final HashMap sExifTagMapsForReading = new HashMap();
    private static final HashMap sExifTagMapsForWriting = new HashMap();

    static {
        // TIFF tags first; EXIF tags only fill in numbers not already taken
        Map hashMap = new HashMap(IFDTAG.IFD_TIFF_TAGS.length);
        for (ExifInterface.ExifTag tiffTag : IFDTAG.IFD_TIFF_TAGS) {
            hashMap.put(Integer.valueOf(tiffTag.number), tiffTag);
        }
        ExifInterface.ExifTag[] exifTags = ExifInterface.IFD_EXIF_TAGS;
        int length = exifTags.length;
        for (int i = 0; i < length; i++) {
            ExifInterface.ExifTag exifTag = exifTags[i];
            if (!hashMap.containsKey(Integer.valueOf(exifTag.number))) {
                hashMap.put(Integer.valueOf(exifTag.number), exifTag);
            }
        }
        // The array is filled in HashMap iteration order, so IFD_PRIMARY_TAGS does not follow the
        // order of either source array.
        int size = hashMap.size();
        ExifInterface.ExifTag[] primaryTags = new ExifInterface.ExifTag[size];
        IFD_PRIMARY_TAGS = primaryTags;
        hashMap.values().toArray(primaryTags);
        for (int i = 0; i < size; i++) {
            ExifInterface.ExifTag primaryTag = IFD_PRIMARY_TAGS[i];
            sExifTagMapsForReading.put(Integer.valueOf(primaryTag.number), primaryTag);
            // If two merged tags share a name, whichever comes later in the array overwrites the
            // earlier one in the writing map.
            sExifTagMapsForWriting.put(primaryTag.name, primaryTag);
        }
    }

    @Override
    public ExifInterface.ExifTag[] getExifTag() {
        return IFDTAG.IFD_TIFF_TAGS;
    }

    @Override
    public HashMap getReading() {
        return sExifTagMapsForReading;
    }

    @Override
    public HashMap getWriting() {
        return sExifTagMapsForWriting;
    }

    public PrimaryIfdEntries(ExifInterface ei) {
        super(ei);
    }
}
