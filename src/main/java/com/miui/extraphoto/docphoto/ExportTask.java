/*
 * Exports the document photo on a background thread through PhotoManager. It gets a target
 * Storage, writes to it, then updates the media store; if that returns a Uri, it also saves to the
 * cloud album. Results reach ExportCallback on the main thread: onExport with the file and Uri on
 * success, onError on failure, and onCancelExport when cancelled. isFinish turns true only after
 * onPostExecute runs.
 */
package com.miui.extraphoto.docphoto;

import android.net.Uri;
import android.os.AsyncTask;

import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.MediaUtils;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.extraphoto.docphoto.manager.PhotoManager;
import com.miui.mediaeditor.storage.entrance.XStorage;

import java.io.File;

public class ExportTask extends AsyncTask<Void, Void, Boolean> {
    private PhotoManager mPhotoManager;
    private Uri mExportUri;
    private Storage mStorage;
    private boolean mFinish;
    private ExportCallback mExportCallback;

    public ExportTask(PhotoManager photoManager) {
        this.mPhotoManager = photoManager;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (isCancelled()) {
            return false;
        }
        mStorage = mPhotoManager.getExportStorage();
        if (mStorage == null) {
            return false;
        }
        boolean ret = mPhotoManager.export(mStorage);
        // Cancellation is checked again after the write, because export can finish while a cancel
        // is pending. In that case the written file is deleted and the manager is told.
        if (isCancelled()) {
            XStorage.delete(mStorage.getPath(), "ExportTaskCancel");
            mPhotoManager.onCancelExport();
            return false;
        } else {
            mExportUri = mPhotoManager.updateMediaStore();
            if (mExportUri != null) {
                MediaUtils.saveToCloudAlbum(StaticContext.sGetAndroidContext(), mStorage);
            }
        }
        // The export result is returned even when the media store update gave no Uri, so onExport
        // can receive a null Uri.
        return ret;
    }

    @Override
    protected void onCancelled(Boolean aBoolean) {
        super.onCancelled(aBoolean);
        if (mExportCallback != null) {
            mExportCallback.onCancelExport();
        }
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        // This is set only on normal completion; onCancelled never sets it.
        mFinish = true;
        if (mExportCallback != null) {
            if (isSuccess) {
                // mStorage is non-null here, because a true result is only possible after a
                // non-null Storage was obtained.
                mExportCallback.onExport(new File(mStorage.getPath()), mExportUri);
            } else {
                mExportCallback.onError();
            }
        }
    }

    public boolean isFinish() {
        return mFinish;
    }

    public void setCallback(ExportCallback callback) {
        this.mExportCallback = callback;
    }

    public interface ExportCallback {
        void onExport(File file, Uri uri);
        void onError();
        void onCancelExport();
    }
}
