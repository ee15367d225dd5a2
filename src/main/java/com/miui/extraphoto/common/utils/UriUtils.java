/*
 * Classifies URIs by scheme and authority and turns them into paths or existence checks. toPath
 * and exist split cases the same way: file and photo URIs use their own path, and other URIs take
 * another route. For toPath, a MediaStore URI is resolved by BaseMediaUtils and anything else
 * falls back to its last segment. For exist, the other URIs are checked with a content query.
 */
package com.miui.extraphoto.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.miui.mediaeditor.storage.utils.BaseMediaUtils;

import java.io.File;

public abstract class UriUtils {

    public static boolean isPhotoUri(Uri uri) {
        return "photo".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isContentUri(Uri uri) {
        return "content".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isFileUri(Uri uri) {
        // This match is case-sensitive, unlike the photo and content checks.
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme());
    }

    public static boolean checkReadPermission(Context context, Uri uri) {
        // Tests read access for this process's own pid and uid.
        return context.checkUriPermission(uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isMediaUri(Uri uri) {
        if (uri == null) {
            return false;
        }

        //noinspection UnnecessaryLocalVariable
        boolean isMediaAuthority = isContentUri(uri) && MediaStore.AUTHORITY.equals(uri.getAuthority());

        return isMediaAuthority;
    }

    public static String toPath(Uri uri) {
        if (uri == null) {
            return null;
        }

        if (isFileUri(uri) || isPhotoUri(uri)) {
            return uri.getPath();
        } else if (isMediaUri(uri)) {
            return BaseMediaUtils.getMediaFilePath(uri);
        } else {
            return uri.getLastPathSegment();
        }
    }

    public static boolean exist(Context context, Uri uri) {
        boolean exist = false;
        if (isFileUri(uri) || isPhotoUri(uri)) {
            String path = uri.getPath();
            exist = !TextUtils.isEmpty(path) && new File(path).exists();
        } else {
            ContentResolver contentResolver = context.getContentResolver();

            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                // A null cursor or no rows means absent, and exceptions are logged with exist left
                // false.
                exist = cursor != null && cursor.moveToFirst() && cursor.getCount() > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return exist;
    }
}
