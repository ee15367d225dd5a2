/*
 * Pairs a path string with a Uri for one item, filling a missing one from the other in fromIntent,
 * and opens streams or file descriptors on the Uri through XStorage. The path is only stored and
 * returned; all reads go through the Uri.
 */
package com.miui.extraphoto.common.storage;

import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.miui.mediaeditor.storage.entrance.XStorage;

import java.io.File;
import java.io.InputStream;
import java.util.Objects;

public class Storage {
    private String path;
    private Uri uri;

    /**
     * Both arguments must be non-null, or a NullPointerException is thrown.
     */
    public Storage(String path, Uri uri) {
        Objects.requireNonNull(path);
        Objects.requireNonNull(uri);
        this.path = path;
        this.uri = uri;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return uri;
    }

    public InputStream getInputStream() {
        return XStorage.openInputStreamSafely(uri, true);
    }

    public ParcelFileDescriptor getParcelFileDescriptor(String mode) {
        return XStorage.openFileDescriptorSafely(uri, true, mode);
    }

    public static Storage fromIntent(Intent intent) {
        Uri uri = intent.getData();
        String path = intent.getStringExtra("extra_path");
        if (uri == null) {
            if (TextUtils.isEmpty(path)) {
                Log.e("Storage", "path is null");
                return null;
            } else {
                uri = Uri.fromFile(new File(path));
            }
        } else if (TextUtils.isEmpty(path)) {
            path = uri.getLastPathSegment();
        }
        return new Storage(path, uri);
    }
}
