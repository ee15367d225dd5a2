/*
 * Registers saved images with MediaStore and notifies a fixed gallery package by broadcast. Both
 * insertToMediaStore and updateUri build their rows through toValues, so the two paths write the
 * same column set. The saveToCloudAlbum overloads all end in getSaveToCloudIntent and then
 * sendBroadcast. The File and Storage forms read the length and coordinates from disk. The path
 * form takes them from the caller.
 */
package com.miui.extraphoto.common.utils;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.miui.extraphoto.common.storage.Storage;

import java.io.File;
import java.util.List;

public class MediaUtils {
    private static final String TAG = "MediaUtils";

    private static final String SAVE_TO_CLOUD_ALBUM_ACTION = "com.miui.gallery.SAVE_TO_CLOUD";
    private static final String SAVE_TO_CLOUD_ALBUM_PACKAGE = "com.miui.gallery";
    private static final String SAVE_TO_CLOUD_ALBUM_STORE_ID_KAY = "extra_media_store_id";
    private static final String SAVE_TO_CLOUD_ALBUM_PATH_KAY = "extra_file_path";
    private static final String SAVE_TO_CLOUD_ALBUM_FILE_LENGTH = "extra_file_length";
    private static final String SAVE_TO_CLOUD_ALBUM_CACHE_LOCATION_KEY = "extra_cache_location";
    private static final String SAVE_TO_CLOUD_ALBUM_TEMP_FILE_KAY = "extra_is_temp_file";

    /**
     * When a receiver resolves, the intent is pinned to the first one found. Otherwise only the
     * package restriction is kept, and the broadcast still goes out.
     */
    private static Intent getSaveToCloudIntent(Context context, String path, long length, double[] latLng) {
        Intent intent = new Intent(SAVE_TO_CLOUD_ALBUM_ACTION);
        intent.setPackage(SAVE_TO_CLOUD_ALBUM_PACKAGE);
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (resolveInfos != null && resolveInfos.size() > 0) {
            ComponentName componentName = new ComponentName(SAVE_TO_CLOUD_ALBUM_PACKAGE, resolveInfos.get(0).activityInfo.name);
            intent.setComponent(componentName);
        }
        intent.putExtra(SAVE_TO_CLOUD_ALBUM_PATH_KAY, path);
        intent.putExtra(SAVE_TO_CLOUD_ALBUM_FILE_LENGTH, length);
        // The temp-file flag is always false on this path, so receivers are told the file at path
        // is the saved copy.
        intent.putExtra(SAVE_TO_CLOUD_ALBUM_TEMP_FILE_KAY, false);
        // latLng must be exactly {latitude, longitude}. Null, or any other length, silently sends
        // no location. For example, {31.2, 121.5} becomes a Location with latitude 31.2 and
        // longitude 121.5.
        if (latLng != null && latLng.length == 2) {
            Location location = new Location("?");
            location.setLatitude(latLng[0]);
            location.setLongitude(latLng[1]);
            intent.putExtra(SAVE_TO_CLOUD_ALBUM_CACHE_LOCATION_KEY, location);
        }
        return intent;
    }

    /**
     * Holds the single column mapping for insert and update. Note that dateModified is stored
     * exactly as the caller passes it, with no unit conversion.
     */
    private static ContentValues toValues(String title, String displayName, long dateTaken, long dateModified,
                                          String mimeType, int orientation, String path, long size, int width, int height, double[] latLng) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Images.ImageColumns.SIZE, size);
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateModified);
        // Location columns are left out rather than set to null. On an update, an existing row
        // therefore keeps whatever latitude and longitude it already had.
        if (latLng != null && latLng.length == 2) {
            values.put(MediaStore.Images.ImageColumns.LATITUDE, latLng[0]);
            values.put(MediaStore.Images.ImageColumns.LONGITUDE, latLng[1]);
        }

        return values;
    }

    /**
     * Rewrites the row at uri with the saved file's columns; returns uri, or null when no row was
     * updated.
     */
    public static Uri updateUri(Uri uri, String title, String displayName, long dateTaken, long dateModified,
                                String mimeType, int orientation, String path, long size, int width, int height, double[] latLng) {
        ContentValues values = toValues(title, displayName, dateTaken, dateModified, mimeType, orientation, path, size, width, height, latLng);
        try {
            // A count of zero and a thrown exception both lead to null, so callers cannot tell "no
            // matching row" from "provider failed".
            if (StaticContext.sGetAndroidContext().getContentResolver().update(uri, values, null, null) > 0) {
                return uri;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to update MediaStore:" + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Despite its name, cr is a Context whose resolver is used. The row goes into the external
     * images collection, and the method returns the new row's uri.
     */
    public static Uri insertToMediaStore(Context cr, String title,
                                         String displayName, long dateTaken, long dateModified, String mimeType, int orientation,
                                         String path, long size, int width, int height, double[] latLng) {
        ContentValues values = toValues(title, displayName, dateTaken, dateModified, mimeType, orientation, path, size, width, height, latLng);

        Uri uri = null;
        try {
            // The insert itself may return null. Any exception is caught and logged, so callers
            // always get either a uri or null, never an exception.
            uri = cr.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Log.d(TAG, "insert: title " + title + ", orientation = " + orientation + ", uri = " + uri);
        } catch (Exception e) {
            Log.e(TAG, "Failed to write MediaStore:" + e.getMessage(), e);
        }

        return uri;
    }

    public static void saveToCloudAlbum(Context context, File file) {
        // The file's length is read at call time, so the file must already be fully written.
        // Coordinates read from its metadata go through the same two-element check as in
        // getSaveToCloudIntent.
        Intent intent = getSaveToCloudIntent(context, file.getPath(), file.length(), ExifUtil.getLatLong(file));
        context.sendBroadcast(intent);
    }

    public static void saveToCloudAlbum(Context context, Storage storage) {
        // Delegates to the File overload, so length and location come from the file at
        // storage.getPath().
        saveToCloudAlbum(context, new File(storage.getPath()));
    }

    /**
     * Nothing is read from disk here. The caller's length and coordinates go into the intent
     * unchanged.
     */
    public static void saveToCloudAlbum(Context context, String path, long length, double[] latLng) {
        Intent intent = getSaveToCloudIntent(context, path, length, latLng);
        context.sendBroadcast(intent);
    }
}
