/*
 * Extends ExifAttribute so that an IFD entry can carry a whole nested directory. When ifdEntries
 * is set, size() reports that directory's computed size instead of the raw value bytes.
 */
package com.miui.camerainfra.exif.tiff;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.camerainfra.exif.tiff.base.AbsIfdEntries;

public class TiffAttribute extends ExifInterface.ExifAttribute {
    public AbsIfdEntries ifdEntries;

    public TiffAttribute(int format, int numberOfComponents, long byteOffset, byte[] bytes, AbsIfdEntries ifdEntries) {
        super(format, numberOfComponents, byteOffset, bytes);
        this.ifdEntries = ifdEntries;
    }

    /**
     * Leaves ifdEntries null, so size() falls back to the value bytes.
     */
    public TiffAttribute(int format, int numberOfComponents, long byteOffset, byte[] bytes) {
        super(format, numberOfComponents, byteOffset, bytes);
    }

    public TiffAttribute(ExifInterface.ExifAttribute attribute) {
        super(attribute);
    }

    @Override
    public int size() {
        if (ifdEntries != null) {
            return ifdEntries.size();
        } else {
            return super.size();
        }
    }
}
