/*
 * Inserts or updates the MediaStore row for one file on disk. upsert classifies the path by suffix
 * and fills ContentValues with common file fields. It then adds type-specific fields: bounds and
 * EXIF data for JPEG, bounds for GIF, duration for MP4. It updates the row found by path, or
 * inserts into the image or video collection. Resolver failures are logged rather than thrown;
 * only an unsupported type throws.
 */
package com.miui.extraphoto.common.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.mediaeditor.storage.utils.BaseMediaUtils;

import java.io.File;
import java.io.IOException;

public abstract class MediaStoreUtils {
    private static final String TAG = "MediaStoreUtils";

    /**
     * Suffix checks are case-sensitive: .gif gives 2, .mp4 gives 1, and any other non-empty path
     * gives 0, which upsert treats as JPEG; null or empty gives -1.
     */
    public static int fileType(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return -1;
        } else if (filePath.endsWith(".gif")) {
            return 2;
        } else {
            return filePath.endsWith(".mp4") ? 1 : 0;
        }
    }

    /**
     * date_modified is stored in seconds, while datetaken elsewhere keeps lastModified in
     * milliseconds.
     */
    private static void fillByFile(ContentValues values, File file) {
        values.put("_data", file.getAbsolutePath());
        values.put("title", FileUtils.getFileTitle(file.getName()));
        values.put("date_modified", file.lastModified() / 1000L);
        values.put("_size", file.length());
        values.put("is_pending", 0);
    }

    /**
     * Decodes only the header; bounds of zero or less make this return false, and upsert then
     * skips the file.
     */
    private static boolean fillByImage(ContentValues values, String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.Options bounds = options;
        BitmapFactory.decodeFile(filePath, bounds);
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            values.put("width", bounds.outWidth);
            values.put("height", bounds.outHeight);
            return true;
        } else {
            Log.w("MediaStoreUtils", "decode image bounds failed");
            return false;
        }
    }

    /**
     * If EXIF cannot be read, only mime_type is set, so no location, taken time or orientation is
     * written.
     */
    private static void fillByJpeg(ContentValues values, File file) {
        values.put("mime_type", "image/jpeg");
        ExifInterface exif;
        try {
            exif = new ExifInterface(file.getAbsolutePath());
        } catch (IOException e) {
            Log.w("MediaStoreUtils", e);
            return;
        }

        double[] latlong = exif.getLatLong();
        if (latlong != null) {
            values.put("latitude", latlong[0]);
            values.put("longitude", latlong[1]);
        }

        // File time takes precedence; EXIF times are used only when lastModified is 0, which File
        // returns when the time cannot be read.
        long lastModified = file.lastModified();
        if (lastModified > 0L) {
            values.put("datetaken", lastModified);
        } else {
            long takenTime;
            // Fall back to the GPS time when the EXIF date time is missing or invalid
            if (exif.getDateTime() != null && (takenTime = exif.getDateTime()) != -1L) {
                values.put("datetaken", takenTime);
            } else if (exif.getGpsDateTime() != null) {
                takenTime = exif.getGpsDateTime();
                if (takenTime != -1L) {
                    values.put("datetaken", takenTime);
                }
            }
        }

        values.put("orientation", ExifUtil.getRotationDegrees(exif));
    }

    private static void fillByGif(ContentValues values, File file) {
        values.put("mime_type", "image/gif");
        long lastModified = file.lastModified();
        if (lastModified > 0L) {
            values.put("datetaken", lastModified);
        }
    }

    public static void fillByMp4(ContentValues values, File file) {
        values.put("mime_type", "video/mp4");
        values.put("duration", getVideoDuration(file.getAbsolutePath()));
        long lastModified = file.lastModified();
        if (lastModified > 0L) {
            values.put("datetaken", lastModified);
        }
    }

    /**
     * Runtime failures, including parseLong on missing metadata, are logged and leave 0; release
     * runs in finally, so the retriever is freed on every path.
     */
    private static long getVideoDuration(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long duration = 0L;

        try {
            try {
                retriever.setDataSource(filePath);
                duration = Long.parseLong(retriever.extractMetadata(9));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "IllegalArgumentException when getDuration()", e);
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException when getDuration()", e);
            }
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, "IOException when getDuration()", e);
            }

        }

        return duration;
    }

    /**
     * Matches the row by _data ignoring letter case, so a path differing only in case updates the
     * same row.
     */
    private static void submitUpdate(Context context, Uri mediaStoreUri, String filePath, ContentValues values) {
        try {
            context.getContentResolver().update(mediaStoreUri, values, "_data = ? COLLATE NOCASE", new String[]{filePath});
        } catch (Exception e) {
            Log.w("MediaStoreUtils", e);
        }
    }

    /**
     * Overwrites the _data set by fillByFile with the caller's path string as given.
     */
    private static void submitInsert(Context context, Uri uri, String filePath, ContentValues values) {
        try {
            values.put("_data", filePath);
            context.getContentResolver().insert(uri, values);
        } catch (Exception e) {
            Log.w("MediaStoreUtils", e);
        }
    }

    /**
     * Checks run in order (null path, missing file, then type), and an image whose bounds cannot
     * be decoded is skipped before any EXIF work.
     */
    public static void upsert(Context context, String filePath) {
        Uri uri;
        if (filePath == null) {
            Log.w("MediaStoreUtils", "File path is null");
            return;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            Log.w("MediaStoreUtils", "File not exist");
            return;
        }

        int fileType = fileType(filePath);
        ContentValues values = new ContentValues();
        fillByFile(values, file);
        if (fileType == 0) {
            if (!fillByImage(values, file.getPath())) {
                Log.w("MediaStoreUtils", "Fill image bounds failed, skip");
                return;
            }

            fillByJpeg(values, file);
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (fileType == 1) {
            fillByMp4(values, file);
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (fileType == 2) {
            if (!fillByImage(values, file.getPath())) {
                Log.w("MediaStoreUtils", "Fill image bounds failed, skip");
                return;
            }

            fillByGif(values, file);
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            throw new UnsupportedOperationException("Unsupported file type: " + filePath);
        }

        // The existing row is looked up by path; updates go to that row's URI, while inserts go to
        // the collection chosen by type.
        Uri existedMediaStoreUri = BaseMediaUtils.getMediaStoreUri(filePath);
        if (existedMediaStoreUri != null) {
            submitUpdate(context, existedMediaStoreUri, filePath, values);
        } else {
            submitInsert(context, uri, filePath, values);
        }
    }
}
