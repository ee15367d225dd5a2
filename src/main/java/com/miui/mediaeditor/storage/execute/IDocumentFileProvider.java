/*
 * Contract for looking up or generating a DocumentFile for a path, and for adding a Uri.
 */
package com.miui.mediaeditor.storage.execute;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

public interface IDocumentFileProvider {
    DocumentFile get(String filePath);

    DocumentFile generate(String filePath);

    void add(Uri uri);
}
