/*
 * Reads an image Uri into fields that other code in this package reads: the EXIF data and
 * orientation, the size reported by the sample computation, the sample size, and a downsampled
 * bitmap rotated by its orientation. extract makes three passes over the image, opening a fresh
 * stream for each. It returns false on an invalid Uri, missing EXIF or any exception, and fields
 * set before the failure keep their values.
 */
package com.miui.extraphoto.docphoto.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.utils.ExifUtil;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.common.utils.InSampleInfo;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.extraphoto.docphoto.Util;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class PhotoMetaData {
    ExifInterface mExif;
    Bitmap mBitmapDelegate;
    int mDelegateInSampleSize;
    int mWidth;
    int mHeight;
    /**
     * The default 1 is the EXIF value for normal orientation and stays in place when extract fails
     * before reading EXIF.
     */
    int mOrientation = 1;
    int mDegree;

    boolean extract(Uri uri) {
        if (!Util.isUriValid(StaticContext.sGetAndroidContext(), uri)) {
            Log.w("PhotoMetaData", "uri is invalid");
            return false;
        }
        InputStream is = null;
        try {
            is = openInputStream(uri);
            ExifInterface exif = ExifUtil.getExifInterface(is);
            if (exif == null) {
                Log.d("PhotoMetaData", "exif info is null");
                return false;
            } else {
                mExif = exif;
                mOrientation = ExifUtil.getOrientation(mExif);
                mDegree = ImageUtils.getDegreeByOrientation(mOrientation);
            }

            // Each pass consumes the stream, so it is closed and the Uri reopened before the
            // sample size is computed and again before decoding.
            IOUtils.close("PhotoMetaData", is);
            is = openInputStream(uri);
            InSampleInfo inSampleInfo = ImageUtils.computeInSampleInfo(is);
            mDelegateInSampleSize = inSampleInfo.inSampleSize;
            mWidth = inSampleInfo.outWidth;
            mHeight = inSampleInfo.outHeight;

            IOUtils.close("PhotoMetaData", is);
            is = openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding with the computed inSampleSize shrinks the bitmap by that factor in each
            // dimension; a size of 4 turns 4000×3000 into 1000×750.
            options.inSampleSize  = mDelegateInSampleSize;
            Bitmap decodedBitmap = BitmapFactory.decodeStream(is, null, options);
            mBitmapDelegate = decodedBitmap;
            // rotate according to the exif orientation
            decodedBitmap = ImageUtils.generateBitmapWithOrientation(decodedBitmap, mOrientation);
            mBitmapDelegate = decodedBitmap;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PhotoMetaData", "Error extracting metadata from URI: " + uri, e);
            return false;
        } finally {
            IOUtils.close("PhotoMetaData", is);
        }
    }

    private InputStream openInputStream(Uri uri) throws FileNotFoundException {
        // The stream is opened through the application context's ContentResolver, which throws
        // FileNotFoundException if the Uri cannot be opened.
        return StaticContext.sGetAndroidContext().getContentResolver().openInputStream(uri);
    }
}
