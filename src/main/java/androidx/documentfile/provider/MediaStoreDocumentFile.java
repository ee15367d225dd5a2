/*
 * Wraps one MediaStore content URI as a DocumentFile. Metadata such as name, type, size and dates
 * is read through DocumentsContractApi19, while delete, rename and existence checks go straight to
 * the ContentResolver. Creating children and listing throw UnsupportedOperationException, so an
 * instance stands for a single item and not a tree. Write access comes from an app-op check for
 * image or video writes, or from a row match on owner_package_name. That ownership query uses the
 * context from XStorage, not the one passed to the constructor. Failed calls are logged and
 * reported as false.
 */
package androidx.documentfile.provider;

import android.app.RecoverableSecurityException;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;

import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseFileMimeUtil;
import com.miui.mediaeditor.storage.utils.BaseMediaUtils;
import com.miui.mediaeditor.storage.utils.PermissionUtils;
import com.miui.mediaeditor.storage.utils.XLog;

import java.util.Objects;

public class MediaStoreDocumentFile extends DocumentFile {
    private final Context mApplicationContext;
    private final Uri mMediaStoreUri;

    public MediaStoreDocumentFile(Context applicationContext, Uri mediaStoreUri) {
        // No parent document is handed to DocumentFile, so this wrapper has no parent.
        super(null);
        // Both arguments are checked up front, so a null fails here with NullPointerException
        // rather than later inside a query.
        Objects.requireNonNull(applicationContext);
        Objects.requireNonNull(mediaStoreUri);
        this.mApplicationContext = applicationContext;
        this.mMediaStoreUri = mediaStoreUri;
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public DocumentFile createFile(String type, String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public DocumentFile createDirectory(String displayName) {
        throw new UnsupportedOperationException();
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public Uri getUri() {
        return this.mMediaStoreUri;
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public String getName() {
        return DocumentsContractApi19.getName(this.mApplicationContext, this.mMediaStoreUri);
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public boolean isDirectory() {
        // Any URI whose type lookup gives null counts as a directory.
        return DocumentsContractApi19.getType(this.mApplicationContext, this.mMediaStoreUri) == null;
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public boolean isFile() {
        String type = DocumentsContractApi19.getType(this.mApplicationContext, this.mMediaStoreUri);
        // Only image and video MIME types count as files. An audio type therefore makes both
        // isFile and isDirectory false.
        return BaseFileMimeUtil.isImageFromMimeType(type) || BaseFileMimeUtil.isVideoFromMimeType(type);
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public String getType() {
        return DocumentsContractApi19.getType(this.mApplicationContext, this.mMediaStoreUri);
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public boolean isVirtual() {
        return DocumentsContractApi19.isVirtual(this.mApplicationContext, this.mMediaStoreUri);
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public long lastModified() {
        return DocumentsContractApi19.lastModified(this.mApplicationContext, this.mMediaStoreUri);
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public long length() {
        return DocumentsContractApi19.length(this.mApplicationContext, this.mMediaStoreUri);
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public boolean canRead() {
        return DocumentsContractApi19.canRead(this.mApplicationContext, this.mMediaStoreUri);
    }

    public boolean canWrite() {
        // A directory is writable only when this app owns it; the image or video app-op is not
        // consulted for directories.
        if (isDirectory()) {
            return isOwner(this.mMediaStoreUri, XStorage.getApplicationContext().getPackageName());
        }
        // The app-op check runs first, and the ownership query runs only when it is denied,
        // because of the short-circuit ||.
        return PermissionUtils.checkWriteImagesOrVideoAppOps(Process.myUid(), XStorage.getApplicationContext().getPackageName()) || isOwner(this.mMediaStoreUri, XStorage.getApplicationContext().getPackageName());
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public boolean delete() {
        try {
            // With a null where clause, only the row the URI itself names is targeted.
            int rows = this.mApplicationContext.getContentResolver().delete(this.mMediaStoreUri, null);
            // Success means exactly one row was removed; 0 (already gone) or 2 both give false.
            return 1 == rows;
        } catch (RecoverableSecurityException e) {
            return false;
        } catch (Exception e2) {
            XLog.w("MediaStoreDocumentFile", e2);
            return false;
        }
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public boolean exists() {
        try {
            // The query uses no projection or selection. The item exists when the cursor has at
            // least one row; a null cursor gives false.
            Cursor cursor = this.mApplicationContext.getContentResolver().query(this.mMediaStoreUri, null, null, null, null);
            boolean exists = false;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        exists = true;
                    }
                } catch (Throwable t) {
                    try {
                        cursor.close();
                    } catch (Throwable suppressed) {
                        t.addSuppressed(suppressed);
                    }
                    throw t;
                }
                cursor.close();
            }
            return exists;
        } catch (Exception e) {
            XLog.e("MediaStoreDocumentFile", e);
            return false;
        }
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public DocumentFile[] listFiles() {
        throw new UnsupportedOperationException();
    }

    @Override // androidx.documentfile.provider.DocumentFile
    public boolean renameTo(String displayName) {
        ContentValues values = new ContentValues();
        // The rename and clearing is_pending to 0 happen in one update, so a pending item also
        // becomes visible when renamed.
        values.put("_display_name", displayName);
        values.put("is_pending", (Integer) 0);
        try {
            int rows = this.mApplicationContext.getContentResolver().update(this.mMediaStoreUri, values, null, null);
            // As with delete, only an update of exactly one row counts as success.
            return 1 == rows;
        } catch (Exception e) {
            XLog.e("MediaStoreDocumentFile", e);
            return false;
        }
    }

    /**
     * Maps a file path to its MediaStore URI first; a path with no URI is reported as not owned.
     */
    public static boolean isOwner(String filePath) {
        Uri uri = BaseMediaUtils.getMediaStoreUri(filePath);
        if (uri == null) {
            return false;
        }
        return isOwner(uri, XStorage.getApplicationContext().getPackageName());
    }

    private static boolean isOwner(Uri uri, String packageName) {
        try {
            // The selection keeps only rows whose owner_package_name equals packageName, so any
            // returned row proves ownership.
            Cursor cursor = XStorage.getContentResolver().query(uri, null, "owner_package_name=?", new String[]{packageName}, null);
            boolean exists = false;
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        exists = true;
                    }
                } catch (Throwable t) {
                    try {
                        cursor.close();
                    } catch (Throwable suppressed) {
                        t.addSuppressed(suppressed);
                    }
                    throw t;
                }
                cursor.close();
            }
            return exists;
        } catch (Exception e) {
            XLog.e("MediaStoreDocumentFile", e);
            return false;
        }
    }
}
