/*
 * Reads the original image's size and orientation from its EXIF and converts the orientation to a
 * rotation degree. When EXIF gives no width or height, it falls back to decoding the image bounds.
 */
package com.miui.extraphoto.refocus.model;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.utils.ExifUtil;
import com.miui.extraphoto.common.utils.ImageUtils;

import java.io.InputStream;

public class OriginPhotoMetaData {
    private int mExifWidth;
    private int mExifHeight;
    public int mOriginImageOrientation = 1;
    public int mOriginDegree = 0;
    public ExifInterface mSupportExif;

    public void extractOriginImageExifData(InputStream imageStream) {
        mSupportExif = ExifUtil.getExifInterface(imageStream);
        extractInterestedExifData();
        // Also reached when EXIF is missing, since both sizes then stay 0; the fallback decodes
        // from the same stream the EXIF step was given.
        if (mExifWidth == 0 || mExifHeight == 0) {
            extractWidthHeight(imageStream);
        }
    }

    public void extractWidthHeight(InputStream imageStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decode: outWidth and outHeight are filled in and no bitmap is kept;
        // BitmapFactory sets them to -1 if the stream cannot be decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(imageStream, null, options);
        mExifWidth = options.outWidth;
        mExifHeight = options.outHeight;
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
        mOriginImageOrientation = mSupportExif.getAttributeInt("Orientation", 1);
        mOriginDegree = ImageUtils.getDegreeByOrientation(mOriginImageOrientation);
        Log.d("OriginPhotoMetaData", String.format("exif origin image: width %d height %d, degree %d", mExifWidth, mExifHeight, mOriginDegree));
    }
}
