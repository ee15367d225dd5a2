/*
 * Adds nothing to the TIFF base class; its constructor only passes the given ExifInterface up.
 */
package com.miui.camerainfra.exif.tiff.dng;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.camerainfra.exif.tiff.base.AbsTiffInterface;

public class DngInterface extends AbsTiffInterface {
    public DngInterface(ExifInterface exifInterface) {
        super(exifInterface);
    }
}
