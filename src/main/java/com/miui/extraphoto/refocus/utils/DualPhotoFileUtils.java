/*
 * Builds an in-memory JPEG that carries EXIF data. The image bytes are written through the exif
 * writer stream, which wraps a byte buffer, and the filled buffer is returned. The result is null
 * when the exif is null, the image is null or empty, or the write throws.
 */
package com.miui.extraphoto.refocus.utils;

import android.util.Log;

import com.miui.camerainfra.exif.ExifHelper;
import com.miui.camerainfra.exif.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class DualPhotoFileUtils {
    public static byte[] writeExif2Buffer(byte[] jpeg, ExifInterface exif, byte[] appendData) {
        if (exif == null) {
            Log.e("DualPhotoFileUtils", "writeImageWithExif exif is null");
            return null;
        } else if (jpeg == null || jpeg.length == 0) {
            Log.e("DualPhotoFileUtils", "writeImageWithExif jpeg is null or length == 0");
            return null;
        } else {
            long startTimeStamp = System.currentTimeMillis();
            // The capacity is the image size plus 263000 spare bytes, which leaves room for the
            // EXIF block and appended data before the buffer has to grow.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(jpeg.length + 263000);
            OutputStream os = exif.getExifWriterStream(byteArrayOutputStream, appendData);
            try {
                os.write(jpeg, 0, jpeg.length);
                // Flushing before the copy pushes any bytes the writer still holds into the byte
                // buffer.
                os.flush();
                // The finally block still runs after this return, so both streams are closed on
                // success as well as on failure.
                return byteArrayOutputStream.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                ExifHelper.closeQuietly(byteArrayOutputStream);
                ExifHelper.closeQuietly(os);
            }
            // This timing log runs only after the write has thrown, since success returns earlier.
            Log.w("DualPhotoFileUtils", "add exif use " + (System.currentTimeMillis() - startTimeStamp));
            Log.e("DualPhotoFileUtils", "writeExif2Buffer failed! ");
            return null;
        }
    }
}
