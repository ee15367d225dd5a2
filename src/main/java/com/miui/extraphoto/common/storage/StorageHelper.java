package com.miui.extraphoto.common.storage;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.miui.mediaeditor.storage.utils.BaseMediaUtils;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.mediaeditor.storage.utils.BaseFileUtils;
import com.miui.mediaeditor.storage.utils.BaseStorageUtils;

/**
 * Registers new media entries next to an existing file through MediaStore, using the context held
 * by StaticContext.
 */
public class StorageHelper {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO  = 2;

    /**
     * Inserts a row only and writes no file bytes. The three-argument ContentResolver.insert needs
     * API 30. Any type other than TYPE_IMAGE goes to the video table.
     */
    private static Uri append(String srcPath, String targetDisplayName, int type) {
        Bundle bundle = new Bundle();
        // Passes the source file's media URI as the related URI for the insert.
        bundle.putParcelable("android:query-arg-related-uri", BaseMediaUtils.getMediaStoreUri(srcPath));

        // The source's parent folder becomes the relative path, so the new entry lands in the same
        // folder as the source.
        String relativeSrcFolderPath = BaseStorageUtils.getRelativePath(BaseFileUtils.getParentFolderPath(srcPath));
        Uri uri;
        if (type == TYPE_IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        ContentValues values = new ContentValues();
        values.put("relative_path", relativeSrcFolderPath);
        values.put("_display_name", targetDisplayName);
        // Returns what insert returns, which can be null if the provider rejects the row.
        return StaticContext.sGetAndroidContext().getContentResolver().insert(uri, values, bundle);
    }

    /**
     * Append an image file without any processing, path is required
     *
     * @param path source path
     * @return URI to the file
     */
    public static Uri appendImage(String path, String imageFileName) {
        return append(path, imageFileName, TYPE_IMAGE);
    }

    /**
     * Append a video file without any processing, path is required
     *
     * @param path source path
     * @return URI to the file
     */
    public static Uri appendVideo(String path, String videoFileName) {
        return append(path, videoFileName, TYPE_VIDEO);
    }
}
