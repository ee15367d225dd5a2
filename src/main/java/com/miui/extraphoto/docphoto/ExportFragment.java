/*
 * Progress dialog that runs an ExportTask for as long as it is shown. setPhotoManager and
 * setExportCallback must be called before show: without a PhotoManager, show does nothing, and the
 * callback is handed to the new task. Touches outside and normal cancel are disabled, so the back
 * key goes through the key listener. Back cancels an unfinished export and dismisses the dialog.
 * cancelExport clears the task's callback, so a cancelled export reports nothing to it.
 */
package com.miui.extraphoto.docphoto;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentManager;

import com.miui.extraphoto.R;
import com.miui.extraphoto.common.widget.SafeDialogFragment;
import com.miui.extraphoto.docphoto.manager.PhotoManager;

import miuix.appcompat.app.ProgressDialog;

public class ExportFragment extends SafeDialogFragment {
    private ExportTask mExportTask;
    private ExportTask.ExportCallback mExportCallback;
    private PhotoManager mPhotoManager;

    public void setPhotoManager(PhotoManager photoManager) {
        this.mPhotoManager = photoManager;
    }

    public void setExportCallback(ExportTask.ExportCallback exportCallback) {
        this.mExportCallback = exportCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage(getString(R.string.extra_photo_common_saving));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-down event is handled, so one back press is not processed twice on
                // key up.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    return backPress();
                }
                return false;
            }
        });
        return dialog;
    }

    private boolean backPress() {
        // Once the task has delivered its result, back is left unconsumed (false) and no cancel
        // happens.
        boolean isExport = mExportTask != null && mExportTask.isFinish();
        if (isExport) {
            return false;
        }
        cancelExport();
        dismissSafely();
        return true;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        cancelExport();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (mPhotoManager == null) {
            return;
        }
        super.show(manager, tag);
        // Any earlier task is stopped and detached first, so showing the dialog again never leaves
        // two exports reporting to the callback.
        cancelExport();
        mExportTask = new ExportTask(mPhotoManager);
        mExportTask.setCallback(mExportCallback);
        // The serial executor runs AsyncTasks one at a time, so this export waits behind any other
        // serial task in the process.
        mExportTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void cancelExport() {
        if (mExportTask != null) {
            // cancel(true) may interrupt the worker thread. Clearing the callback afterwards means
            // neither onCancelled nor onPostExecute reaches it.
            mExportTask.cancel(true);
            mExportTask.setCallback(null);
            mExportTask = null;
        }
    }
}
