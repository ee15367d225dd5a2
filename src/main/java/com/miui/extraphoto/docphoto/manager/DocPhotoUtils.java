/*
 * Static helpers for the doc-photo save path. They decode an image from storage or a Uri into a
 * Bitmap, build export exif from a source exif, encode a Bitmap to JPEG bytes carrying that exif
 * (plus an ICC profile for wide-gamut color), and write bytes to a result Uri. The decode and
 * write helpers report failure by returning null or false, and each closes its stream through
 * IOUtils under the caller's tag.
 */
package com.miui.extraphoto.docphoto.manager;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.wcg.WcgUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class DocPhotoUtils {

    /**
     * @param options the sample size
     * @param tag
     * @param storage
     * @return value could be {@code null}
     */
    static Bitmap decodeBitmapWithSample(int options, String tag, Storage storage) {
        InputStream stream = null;
        try {
            stream = storage.getInputStream();
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // inSampleSize shrinks each dimension by that factor: a value of 4 turns a 4000x3000
            // source into about 1000x750. BitmapFactory treats values of 1 or less as 1.
            opt.inSampleSize = options;
            // decodeStream itself returns null when the data cannot be decoded, so null can come
            // from here as well as from the catch.
            return BitmapFactory.decodeStream(stream, null, opt);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(tag, stream);
        }
        return null;
    }

    /**
     * @param rawPhotoUri
     * @return value could be {@code null}
     */
    static Bitmap decodeBitmap(String tag, Uri rawPhotoUri) {
        ContentResolver mContentResolver = StaticContext.sGetAndroidContext().getContentResolver();
        InputStream stream = null;
        try {
            // Only FileNotFoundException is caught here, so other failures reach the caller.
            stream = mContentResolver.openInputStream(rawPhotoUri);
            // Passing null options decodes at full size.
            return BitmapFactory.decodeStream(stream, null, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(tag, stream);
        }
        return null;
    }

    /**
     * Merge exif data into jpeg stream.
     *
     * @param bmp
     * @param exif
     * @return the jpeg bytes including exif data.
     */
    static byte[] exportJpegWithExif(Bitmap bmp, ExifInterface exif) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] iccByteArray = null;
            // Only a wide-gamut bitmap gets an ICC profile; for any other bitmap the exif writer
            // receives null.
            if (bmp.getColorSpace().isWideGamut()) {
                iccByteArray = WcgUtils.getIccByteArray(StaticContext.sGetAndroidContext().getResources());
            }
            try (OutputStream oStream = exif.getExifWriterStream(out, iccByteArray)) {
                // JPEG quality is 97 on the 0 to 100 scale.
                bmp.compress(Bitmap.CompressFormat.JPEG, 97, oStream);
                oStream.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After an IOException this still returns whatever bytes were written so far, possibly
        // none.
        return out.toByteArray();
    }

    static boolean writeToFileDirectly(String tag, byte[] resultData, Uri resultUri) {
        BufferedOutputStream out = null;
        try {
            // A null stream means the Uri could not be opened, which is reported as false.
            final OutputStream resultOut = XStorage.openOutputStreamSafely(resultUri ,true);
            if (resultOut == null) {
                return false;
            }
            out = new BufferedOutputStream(resultOut);
            out.write(resultData);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(tag, out);
        }
        return false;
    }

    static ExifInterface defaultExportExif(ExifInterface srcExifInterface) {
        // A fresh instance is built so the removals below leave the source exif unchanged.
        ExifInterface exifInterface = new ExifInterface();
        exifInterface.copyAttributes(srcExifInterface);
        exifInterface.setMimeType(4);
        // Remove thumbnail and extra data fields.
        exifInterface.setThumbnailBytes(null);
        exifInterface.setAttribute("focusPoint", null);
        exifInterface.setAttribute("depthMapVersion", null);
        exifInterface.setAttribute("motionPhoto", null);
        exifInterface.setAttribute("mtType", null);
        exifInterface.setAttribute("XiaomiComment", null);
        exifInterface.setAttribute("UserComment", null);
        // Orientation 1 is the exif value for an upright image that needs no rotation on display.
        exifInterface.setAttribute("Orientation", "1");
        exifInterface.setAttribute("Xmp", null);
        // The maker note is taken directly from the source so that it is carried into the export.
        exifInterface.setXiaomiMakerNote(srcExifInterface.getXiaomiMakerNote());
        return exifInterface;
    }
}
