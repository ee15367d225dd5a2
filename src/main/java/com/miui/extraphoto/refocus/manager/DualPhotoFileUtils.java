/*
 * Prepares output paths and encodes an edited bitmap as a JPEG that keeps most of the source
 * photo's exif tags. getPath and getTempPath remove any existing file at the path they return.
 * writeBitmap optionally mirrors and watermarks the image. It then writes a filtered exif header
 * followed by the JPEG data to a Storage stream, and closes the stream.
 */
package com.miui.extraphoto.refocus.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.miui.extraphoto.common.feature.watermark.WaterMarkPainter;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.FileUtils;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.gallery3d.exif.ExifInterface;
import com.miui.gallery3d.exif.ExifTag;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.List;

public class DualPhotoFileUtils {
    private static final String TAG = "DualPhotoFileUtils";

    /**
     * Creates the parent folder if needed and deletes any file already at the chosen path, so the
     * returned path names a file that does not exist yet.
     */
    public static String getPath(Context context, String src, int effectType) {
        File file = FileUtils.createFileForSave(new File(src).getParent(), effectType, context);
        File folder = file.getParentFile();
        if (!folder.exists()) {
            folder.mkdirs();
        }
        if (file.exists())
            file.delete();
        return file.getPath();
    }

    public static File getTempPath(File targetFile) {
        // Uses a fixed hidden name in the target's folder, so every call for the same folder
        // shares one temp file. The file is deleted if present but not created.
        File file = new File(targetFile.getParent(), ".refocusTemp");
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    /**
     * Save bitmap as JPEG to the given storage together with the photo's exif tags.
     *
     * @param output           Storage to write to.
     * @param img              Bitmap to save.
     * @param photoInfoProvider Information about photo.
     * @param res              Resources.
     */
    public static void writeBitmap(Storage output,
                                   Bitmap img,
                                   PhotoInfoProvider photoInfoProvider,
                                   Resources res) {
        // Passing false means the watermark is always applied, and mirroring too whenever the
        // provider asks for it.
        writeBitmap(output, img, photoInfoProvider, res, false);
    }

    public static void writeBitmap(Storage output,
                                   Bitmap img,
                                   PhotoInfoProvider photoInfoProvider,
                                   Resources res, boolean isMeituAlgos) {
        // Mirror image according to the depth data orientation.
        if (photoInfoProvider.isMirror() && !isMeituAlgos) {
            img = ImageUtils.generateMirrorBitmap(img, photoInfoProvider.getDepthDataOrientation());
        }

        WaterMarkPainter painter = null;
        // The painter is kept in a variable so finally can release it. It stays null on the
        // isMeituAlgos path.
        if (!isMeituAlgos) {
            painter = new WaterMarkPainter(res,
                    img.getWidth(),
                    img.getHeight(),
                    photoInfoProvider.getExifWidth(),
                    photoInfoProvider.getExifHeight(),
                    photoInfoProvider.getOrientation(),
                    photoInfoProvider.getWaterMarkManager());
            painter.canvasDrawWaterMark(img);
        }
        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(output.getOutputStream());
            ExifInterface exifInterface = new ExifInterface();
            List<ExifTag> ets = photoInfoProvider.getExifTags();
            // Width, length, both comment tags and two further raw ids are dropped. The
            // orientation check applies only when isMeituAlgos is true, and every other tag is
            // copied.
            if (ets != null) {
                for (ExifTag tag : ets) {
                    short tagId = tag.getTagId();
                    if (tagId == ExifInterface.getTrueTagKey(ExifInterface.TAG_IMAGE_WIDTH)
                            || tagId == ExifInterface.getTrueTagKey(ExifInterface.TAG_IMAGE_LENGTH)
                            || tagId == ExifInterface.getTrueTagKey(ExifInterface.TAG_XIAOMI_COMMENT)
                            || tagId == ExifInterface.getTrueTagKey(ExifInterface.TAG_USER_COMMENT)
                            || tagId == -30576
                            || tagId == -30568) {
                        Log.d(TAG, "skip user comment");
                    } else if (tag.getTagId() == ExifInterface.TAG_ORIENTATION && isMeituAlgos) {
                        // skip orientation for meitu processing
                    } else {
                        exifInterface.setTag(tag);
                    }
                }
            }
            // The exif writer wraps the buffered stream so the header goes ahead of the compressed
            // pixels. Reassigning outputStream makes finally close the outermost wrapper.
            outputStream = exifInterface.getExifWriterStream(outputStream);
            // Quality 100 is the highest JPEG quality setting.
            img.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "writeBitmap: FileNotFoundException");
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, closing the stream and freeing the painter.
            IOUtils.close(TAG, outputStream);
            if (painter != null) {
                painter.release();
            }
        }
    }
}
