/*
 * Reads what the effect image needs from its EXIF: pixel size, orientation turned into a rotation
 * degree, a front-mirror flag and watermark bytes. Size and watermark data go to the
 * WaterMarkManager each instance creates. extractWidthHeight can take the size from the image
 * bounds instead, and extractDataFromOriginFile lets the manager read the original file's bytes.
 */
package com.miui.extraphoto.refocus.model;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.feature.watermark.WaterMarkManager;
import com.miui.extraphoto.common.utils.ExifUtil;
import com.miui.extraphoto.common.utils.ImageUtils;

import java.io.InputStream;

public class EffectPhotoMetaData {
    /**
     * EXIF orientation 1 and 0 degrees are kept when no EXIF is found.
     */
    public int mEffectImageOrientation = 1;
    public int mEffectDegree = 0;
    private int mExifWidth;
    private int mExifHeight;

    public ExifInterface mSupportExif;

    public boolean mirror = false;

    public WaterMarkManager waterMarkManager;

    public EffectPhotoMetaData() {
        waterMarkManager = new WaterMarkManager();
    }

    public void extractEffectImageExifData(InputStream imageStream) {
        mSupportExif = ExifUtil.getExifInterface(imageStream);
        extractInterestedExifData();
        // Runs even when EXIF is missing, so the manager then gets the previous sizes, 0 and 0 on
        // a fresh instance.
        waterMarkManager.setOriginSize(mExifWidth, mExifHeight);
        Log.d("EffectPhotoMetaData", String.format("effect exif width %d height %d,degree %d, mirror %b",
                mExifWidth, mExifHeight, mEffectDegree, mirror));
    }

    public void extractWidthHeight(InputStream imageStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes bounds only, so no pixels are loaded; the size replaces any EXIF values and is
        // sent to the manager again.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, options);
        mExifWidth = options.outWidth;
        mExifHeight = options.outHeight;
        waterMarkManager.setOriginSize(mExifWidth, mExifHeight);
    }

    public void extractDataFromOriginFile(byte[] origin) {
        waterMarkManager.extraDataFromOriginData(origin);
    }

    /**
     * 从exif信息中获取我们感兴趣的数据
     */
    private void extractInterestedExifData() {
        if (mSupportExif == null) {
            return;
        }
        mExifWidth = mSupportExif.getAttributeInt("ImageWidth", 0);
        mExifHeight = mSupportExif.getAttributeInt("ImageLength", 0);
        mEffectImageOrientation = mSupportExif.getAttributeInt("Orientation", 1);
        mEffectDegree = ImageUtils.getDegreeByOrientation(mEffectImageOrientation);
        // Only an attribute value of exactly 1 means mirrored; a missing attribute gives -1 and
        // therefore false.
        mirror = mSupportExif.getAttributeInt("frontMirror", -1) == 1;

        waterMarkManager.addWaterMarkImageBytes(mSupportExif.getAttributeBytes("waterMark"));
        waterMarkManager.addWaterMarkTimeBytes(mSupportExif.getAttributeBytes("waterMarkTime"));

    }

    public int getExifWidth() {
        return mExifWidth;
    }
}
