/*
 * Base class for managers that load a document photo and render its preview off the main thread
 * with AsyncTask. parsePhotoAsync runs the subclass's parseBase on the thread pool and, only if
 * that succeeds, parseExtension, reporting each stage to an ExtractCallback on the main thread.
 * preview runs the work from previewWork and hands a non-null bitmap to the PreviewCallback.
 * Starting either kind of task cancels the previous one of that kind first; release cancels both,
 * drops the callbacks and recycles mCurrentPreview. updateImageUri gathers file, EXIF and size
 * data for an exported image so subclasses can refresh the media store.
 */
package com.miui.extraphoto.docphoto.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.ExifUtil;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.MediaUtils;
import com.miui.mediaeditor.storage.entrance.XStorage;

import java.io.File;
import java.io.InputStream;

public abstract class PhotoManager implements Exporter {
    private ParseTask mParseTask;
    private ExtractCallback mExtractCallback;
    private PreviewTask mPreviewTask;
    private PreviewCallback mPreviewCallback;
    protected Bitmap mCurrentPreview;

    protected String mExportFilePath;

    /**
     * Cancelling the old task first matters because a cancelled AsyncTask gets onCancelled instead
     * of onPostExecute, so only the newest parse reports onExtractFinish.
     */
    public void parsePhotoAsync() {
        cancelExtract();

        mParseTask = new ParseTask();
        mParseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract boolean parseBase();
    protected abstract boolean parseExtension();

    public void preview() {
        cancelPreview();

        mPreviewTask = new PreviewTask();
        mPreviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This default work cannot be cancelled: cancel does nothing and isCancel stays false, so a
     * finished render is delivered unless the AsyncTask itself was cancelled. Subclasses can
     * override this method to return work that stops early.
     */
    protected CancelableWork previewWork() {
        return new CancelableWork() {
            @Override
            public Object run() {
                return renderPreview();
            }

            @Override
            public void cancel() {

            }

            @Override
            public boolean isCancel() {
                return false;
            }
        };
    }

    protected abstract Bitmap renderPreview();

    public void release() {
        cancelExtract();
        cancelPreview();
        setExtractCallback(null);
        setPreviewCallback(null);
        // The field is not cleared here, so after release getCurrentPreview returns a recycled
        // bitmap that must not be drawn.
        if (mCurrentPreview != null && !mCurrentPreview.isRecycled()) {
            mCurrentPreview.recycle();
        }
    }

    public void setPreviewCallback(PreviewCallback callback) {
        mPreviewCallback = callback;
    }

    public Bitmap getCurrentPreview() {
        return mCurrentPreview;
    }

    /**
     * cancel(true) may interrupt the background thread, and the work's own cancel lets a
     * cancellable render stop. mCancelableWork is set inside doInBackground, so it is still null
     * if the task has not started running.
     */
    private void cancelPreview() {
        if (mPreviewTask != null) {
            mPreviewTask.cancel(true);
            if (mPreviewTask.mCancelableWork != null) {
                mPreviewTask.mCancelableWork.cancel();
            }
        }
    }

    public interface PreviewCallback {
        void onRefresh(Bitmap bm);
    }

    private class PreviewTask extends AsyncTask<Void, Void, Bitmap> {
        private CancelableWork mCancelableWork;

        @Override
        protected void onPostExecute(Bitmap bm) {
            super.onPostExecute(bm);
            // The result is dropped if the work reports itself cancelled or returned null;
            // mCancelableWork is set here because doInBackground assigned it before returning.
            if (mPreviewCallback != null && !mCancelableWork.isCancel() && bm != null) {
                mPreviewCallback.onRefresh(bm);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The work is created on the background thread and its run result is cast to Bitmap,
            // so any previewWork override must return a Bitmap or null.
            mCancelableWork = previewWork();
            return (Bitmap) mCancelableWork.run();
        }
    }

    public void setExtractCallback(ExtractCallback callback) {
        mExtractCallback = callback;
    }

    private void cancelExtract() {
        if (mParseTask != null) {
            mParseTask.cancel(true);
        }
    }

    protected Uri updateImageUri(Storage storage) {
        File exported = new File(storage.getPath());
        // dateTakenInSeconds comes from the file's modification time, while dateTaken below comes
        // from the EXIF taken time.
        long dateTakenInSeconds = exported.lastModified() / 1000;
        String title = exported.getName();
        ExifInterface exif = ExifUtil.getExifInterface(storage);
        long dateTaken = ExifUtil.getTakenTime(exif);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header to fill outWidth and outHeight without
        // allocating pixels. A failure while opening or decoding is printed, and the stream is
        // still closed in finally.
        options.inJustDecodeBounds = true;
        InputStream is = null;
        try {
            is = XStorage.openInputStreamSafely(storage.getUri(), true);
            BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.close("PhotoManager", is);
        }
        int width = options.outWidth;
        int height = options.outHeight;

        int orientation = ExifUtil.getOrientation(exif);
        // latLng is null when no EXIF could be read, and the MIME type passed on is always JPEG.
        double[] latLng = exif != null ? exif.getLatLong() : null;
        String mimeType = "image/jpeg";

        return MediaUtils.updateUri(storage.getUri(), title, title, dateTaken, dateTakenInSeconds, mimeType, orientation,
                exported.getPath(), exported.length(), width, height, latLng);
    }

    public interface ExtractCallback {
        void onExtractBase();
        void onExtractFinish(boolean success);
    }

    private class ParseTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            long st = System.currentTimeMillis();
            // The extension stage runs only after the base stage succeeds. publishProgress makes
            // onProgressUpdate call onExtractBase on the main thread, so base results can be shown
            // while parseExtension still runs.
            Boolean ret = parseBase();
            Log.d("PhotoManager", "parse base consume " + (System.currentTimeMillis() - st) + ret);
            st = System.currentTimeMillis();
            if (ret) {
                publishProgress();
                ret = parseExtension();
                Log.d("PhotoManager", "parse extension consume " + (System.currentTimeMillis() - st) + ret);
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            if (mExtractCallback != null) {
                mExtractCallback.onExtractBase();
            }
        }

        @Override
        protected void onPostExecute(Boolean extracted) {
            super.onPostExecute(extracted);
            if (mExtractCallback != null) {
                // extracted is false when either parseBase or parseExtension failed.
                mExtractCallback.onExtractFinish(extracted);
            }
        }
    }

    public abstract Uri updateMediaStore();

    interface CancelableWork {
        Object run();
        void cancel();
        boolean isCancel();
    }
}
