/*
 * Contract for an executor that runs an XRequest into an XResult, resolves a path to a
 * DocumentFile for a given permission and extra Bundle, and copies or moves between two paths.
 */
package com.miui.mediaeditor.storage.execute;

import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;

import com.miui.mediaeditor.storage.entrance.XRequest;
import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;

public interface IExecutor {
    XResult execute(XRequest xRequest);

    DocumentFile getDocumentFile(String filePath, XStorage.Permission permission, Bundle extra);

    XResult copy(String sourcePath, String targetPath);

    XResult move(String sourcePath, String targetPath);
}
