/*
 * Contract for a dump plugin that is initialised with, and later checks, an ExifInterface.
 */
package com.miui.camerainfra.exif.debug;

import com.miui.camerainfra.exif.ExifInterface;

public interface IDumpPlugin {

    void doInit(ExifInterface exif);

    void doCheck(ExifInterface exif);

    boolean debug();
}
