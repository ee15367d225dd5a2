/*
 * A read-only view of one photo for the refocus effects. It covers image, depth, origin and
 * process sizes, orientation, mirroring, focus point, blur and shine levels, portrait type,
 * relighting choice, camera values, EXIF tags and the source path. It also gives access to
 * watermark and other data managers, and decodes the origin bitmap with caller-supplied
 * BitmapFactory options.
 */
package com.miui.extraphoto.refocus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miui.extraphoto.common.feature.watermark.WaterMarkManager;
import com.miui.extraphoto.refocus.manager.MeituDataManager;
import com.miui.gallery3d.exif.ExifTag;

import java.util.List;

public interface PhotoInfoProvider {
    /**
     * Portrait algorithm name strings shared by this interface's implementers and callers.
     */
    String ALGORITHM_NAME_MEGVII = "megvii_portrait";
    String ALGORITHM_NAME_MEGVII_PORTRAIT_GOOGLE = "megvii_portrait_google";
    String ALGORITHM_NAME_SOFT_PORTRAIT = "soft-portrait";
    String ALGORITHM_NAME_SOFT_PORTRAIT_ENCRYPTED = "soft-portrait-enc";
    String ALGORITHM_NAME_MI_CAMERA_DUAL = "mi_portrait";
    String ALGORITHM_NAME_PORTRAIT = "portrait";

    /**
     * Relighting variant ids, where 0 is the default.
     */
    int RELIGHT_DEFAULT = 0;
    int RELIGHT_ARCSOFT = 1;
    int RELIGHT_MI_BRAINT = 2;

    byte[] getDepthData();
    int getDepthDataDegree();
    int getDegree();
    boolean isMirror();
    int getExifWidth();

    int getExifHeight();

    int getOrientation();

    int getProcessWidth();

    int getProcessHeight();

    int getOriginBitmapWidth();

    int getOriginBitmapHeight();

    int getDepthWidth();

    int getDepthHeight();

    int getFocusX();

    int getFocusY();

    int getFilterId();

    int getBlurLevel();

    float getBlurLevelFloat();

    int getShineLevel();

    int getShineThreshold();

    int getProfile();

    Bitmap getProcessOriginBitmap();

    Bitmap decodeOriginBitmap(BitmapFactory.Options options);

    String getPortraitType();

    int getRelightingIndex();

    WaterMarkManager getWaterMarkManager();

    int getDepthDataOrientation();

    boolean isMiMovie();

    MeituDataManager getMeituDataManager();

    boolean isPhotoSupport();

    int getAfCode();

    int getISO();

    int getTOF();

    List<ExifTag> getExifTags();

    int getRelightType();

    String getSourcePath();

    int getBokehMappingVersion();

}
