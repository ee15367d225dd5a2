/*
 * Host part: the device's MediaStore (authority "media"), which Robolectric does not have. Rows
 * of images/video are kept in SQLite; each row's file is <external storage>/<relative_path>/
 * <_display_name> (or the _data given), created on insert, opened by openFile, removed with its row.
 */
package com.miui.extraphoto.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaFile;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDb;
    private final java.util.Set<String> mColumns = new java.util.HashSet<>();

    @Override
    public boolean onCreate() {
        // Rows live in an in-memory SQLite database, so they last only as long as this provider
        // instance, while the device's MediaStore keeps them on disk across processes.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _data TEXT,"
                + " relative_path TEXT, _display_name TEXT, mime_type TEXT, bucket_id INTEGER, owner_package_name TEXT,"
                + " is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** media_type of the collection, and the row's _id when the uri names one. */
    private static String where(Uri uri, String selection) {
        List<String> segments = uri.getPathSegments();
        // Every collection other than video, audio included, is stored and matched as images
        // (media_type 1), whereas the device's provider keeps each collection apart.
        String where = "media_type=" + ("video".equals(segments.get(1)) ? 3 : 1);
        if (segments.size() > 3) {
            where += " AND _id=" + Long.parseLong(segments.get(3));
        }
        return selection == null ? where : where + " AND (" + selection + ")";
    }

    /**
     * Columns the app writes that the table does not have yet are added. They are kept in a set:
     * a cached "SELECT *" statement would still show the columns it was first prepared with.
     */
    private void addColumns(ContentValues values) {
        if (mColumns.isEmpty()) {
            try (Cursor cursor = mDb.rawQuery("SELECT * FROM files LIMIT 0", null)) {
                mColumns.addAll(java.util.Arrays.asList(cursor.getColumnNames()));
            }
        }
        for (String key : values.keySet()) {
            // A key the table lacks becomes a new untyped column here, where the device's provider
            // rejects values for columns it does not define.
            if (mColumns.add(key)) {
                mDb.execSQL("ALTER TABLE files ADD COLUMN " + key);
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String data = values.getAsString("_data");
        String relative = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File file = data != null ? new File(data) : new File(new File(Environment.getExternalStorageDirectory(),
                relative == null ? "" : relative), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            file.getParentFile().mkdirs();
            String name = file.getName();
            int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
            for (int i = 1; !file.createNewFile() && data == null; i++) {
                // a new row gets a free name, as the device's provider gives it: "a (1).jpg"
                file = new File(file.getParentFile(), name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
            }
        } catch (IOException e) {
            return null;
        }
        row.put("media_type", "video".equals(uri.getPathSegments().get(1)) ? 3 : 1);
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", file.getName());
        if (!row.containsKey("mime_type")) {
            row.put("mime_type", MediaFile.getMimeTypeForFile(file.getName()));
        }
        row.put("bucket_id", file.getParent().toLowerCase(Locale.ROOT).hashCode());
        row.put("owner_package_name", getContext().getPackageName());
        addColumns(row);
        long id = mDb.insert("files", null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        addColumns(values);
        return mDb.update("files", values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = query(uri, new String[] {"_data"}, selection, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                new File(cursor.getString(0)).delete();
            }
        }
        return mDb.delete("files", where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
