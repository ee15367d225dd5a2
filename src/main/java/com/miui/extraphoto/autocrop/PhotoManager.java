/*
 * Loads a photo from a Storage source and decodes either a downscaled preview or the full-size
 * original. It then writes one compressed image file for each crop marked for export.
 * extractPreviewPhotoParamsAsync runs ExtractPhotoTask in preview mode: it reads EXIF and XMP
 * metadata, sizes the preview from the preferred dimensions, and hands bitmaps to
 * ExtraPhotoListener on the main thread. doExport stores the crop list and listeners, then runs
 * ExtractPhotoTask in origin mode; on success its onPostExecute starts SaveTask. SaveTask
 * compresses unrotated crops in parallel from locked pixels, then rotated crops one at a time, and
 * finally reports the saved paths. Reported progress runs 0–50 while bytes are read, ticks toward
 * 80 during rotation, and compression fills the remainder.
 */
package com.miui.extraphoto.autocrop;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.xmp.XMPException;
import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.autocrop.api.GalleryApiUtils;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.ExifUtil;
import com.miui.extraphoto.common.utils.FileUtils;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.common.utils.MediaStoreUtils;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseFileUtils;
import com.miui.mediaeditor.storage.utils.BaseMediaUtils;
import com.miui.mediaeditor.storage.utils.BaseStorageUtils;
import com.miui.mediaeditor.wcg.WcgUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.input.CountingInputStream;

public class PhotoManager {
    private static final String TAG = "PhotoManager";
    /**
     * Static, so it is shared by every PhotoManager. The preview path sets it to the downsample
     * ratio and passes it to onExtractPhotoDone as the scale; it starts at 1.
     */
    private static float img_scale = 1.0f;
    /**
     * Raw list of AICropData set by doExport. SaveTask walks it by index, and
     * exportedOrderStorageList stays index-aligned with it.
     */
    private List mAICropDataArray;
    private Storage mSource;
    /**
     * Fallback path used by getContentUriForExternal when the source has no path.
     */
    private String mThumbnailSource;
    /**
     * Kept so dismissSaveTask can cancel the origin decode. Preview tasks are not stored.
     */
    private ExtractPhotoTask mExtractOriginPhotoTask;
    private SaveTask mSaveTask;

    private ExtraPhotoListener mExtraPhotoListener;
    private PhotoSaveListener mPhotoSaveListener;
    private SaveDialogStatusListener mSaveDialogStatusListener;

    /**
     * Bitmap taken from the gallery cache and posted to the listener before the real decode
     * finishes.
     */
    private Bitmap mPreviewBitmap;
    /**
     * Decoded preview, scaled to exactly mPreviewWidth by mPreviewHeight.
     */
    private Bitmap mDisplayBitmap;
    /**
     * Full-size bitmap, rotated by EXIF orientation and with any water mark swept. SaveTask
     * recycles it once every export has finished.
     */
    private Bitmap mOriginBitmap;
    /**
     * Ratio of the original size to the preferred size, never below 1.
     */
    private float mDownSampleSize;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Original size in display orientation: width and height are swapped for EXIF orientations 5
     * to 8.
     */
    private int mOriginWidth;
    private int mOriginHeight;

    /**
     * Bounding box the preview must fit; both values divide the original size, so they should be
     * positive.
     */
    private int mPreferWidth;
    private int mPreferHeight;

    private PhotoMetaData mPhotoMataData = new PhotoMetaData();

    /**
     * Last progress value reached while decoding the original (0 to 80). SaveTask reads it to map
     * compression into the share that is left.
     */
    AtomicInteger totalDecodeProgress = new AtomicInteger();


    public PhotoManager(int preferWidth, int preferHeight) {
        mPreferWidth = preferWidth;
        mPreferHeight = preferHeight;
    }

    //获取预览图及预览图相关信息的路径
    public void extractPreviewPhotoParamsAsync() {
        // Boolean.TRUE selects the preview branch. The task is not kept, so dismissSaveTask cannot
        // cancel it.
        new ExtractPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Boolean.TRUE);
    }

    //获取原图及原图相关信息的路径,原图相关信息用于导出图片使用
    public void extractOriginPhotoParamsAsync() {
        mExtractOriginPhotoTask = new ExtractPhotoTask();
        // Boolean.FALSE selects the full-size decode; on success the task's onPostExecute starts
        // SaveTask.
        mExtractOriginPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Boolean.FALSE);
    }

    /**
     * Must be set before any extraction or export, because every read of the photo goes through
     * this source.
     */
    public void setSource(Storage source) {
        mSource = source;
    }

    public void setThumbnailSource(String thumbnailSource) {
        mThumbnailSource = thumbnailSource;
        Log.d(TAG, "mThumbnailSource " + thumbnailSource);
    }

    public void setExtraPhotoListener(ExtraPhotoListener extraPhotoListener) {
        mExtraPhotoListener = extraPhotoListener;
    }

    /**
     * Reflects the checkWaterMark result from the most recent initForBitmapInfo call.
     */
    public boolean hasWaterMark() {
        return mPhotoMataData.hasWaterMark;
    }

    /**
     * Opens a fresh stream from the source and lets the water mark manager process the bitmap
     * against it. The stream is closed in finally even if the manager throws. Without a water
     * mark, the same bitmap object is returned.
     */
    public Bitmap sweepWaterMark(Bitmap bitmap) {
        InputStream inputStream = null;
        if (hasWaterMark()) {
            try {
                inputStream = mSource.getInputStream();
                return mPhotoMataData.getWaterMarkManager().sweepWaterMark(bitmap, inputStream);
            } finally {
                IOUtils.close(TAG, inputStream);
            }
        }
        return bitmap;
    }

    /**
     * The list is stored by reference and read later by SaveTask on a worker thread. Saving starts
     * only after the origin decode succeeds. mSaveDialogStatusListener must be non-null here,
     * because decode progress is forwarded to it without a null check.
     */
    public void doExport(final List aiCropData,
                         final PhotoSaveListener photoSaveListener, SaveDialogStatusListener saveDialogStatusListener) {
        if (mSaveTask != null) {
            mSaveTask.cancel(true);
        }
        Log.d(TAG, "start Save");
        mAICropDataArray = aiCropData;
        mPhotoSaveListener = photoSaveListener;
        mSaveDialogStatusListener = saveDialogStatusListener;
        extractOriginPhotoParamsAsync();
    }

    /**
     * Cancelling the extract task lets its onCancelled notify the dialog listener. Cancelling
     * SaveTask makes it delete every output entry it inserted.
     */
    public void dismissSaveTask() {
        if (mExtractOriginPhotoTask != null) {
            mExtractOriginPhotoTask.cancel(true);
        }
        if (mSaveTask != null) {
            mSaveTask.cancel(true);
        }
    }

    /**
     * 该函数将原始图片映射进旋转后的图片，且图片且占满控件显示区域，没有拖动的空间。
     */
    public static Matrix getRotatedMatrix(float degree, int map_width, int map_height) {
        // Rotates about the centre, then maps the frame back through the inverse rotation to see
        // where it lands in unrotated coordinates. For every side where that rectangle overhangs
        // the image, it computes the zoom that makes the half-extent fit between centre and edge,
        // and keeps the largest. Example: degree 90 on 200x100 gives rectNow left 50, right 150,
        // top -50, bottom 150. Both the top and bottom checks yield 2, so the image is scaled 2x
        // and the rotated frame is fully covered.
        Matrix matrix = null;
        //首先顺时针旋转degree角度
        float center_x = map_width / 2.0f;
        float center_y = map_height / 2.0f;
        Matrix matrix_rotate = new Matrix();
        matrix_rotate.postRotate(degree, center_x, center_y);
        Matrix inv_rotate = new Matrix();
        matrix_rotate.invert(inv_rotate);
        RectF rectPre = new RectF(0, 0, map_width, map_height);
        RectF rectNow = new RectF();
        inv_rotate.mapRect(rectNow, rectPre);
        //计算放大倍数
        float amplify = 1.0f;
        if (rectNow.left < 0) {  //左侧需要放大
            // rectNow shares the rotation centre, so centerX is the distance to the left edge. The
            // ratio is how much the half-width exceeds that distance.
            amplify = Math.max(amplify, rectNow.width() / 2.0f / rectNow.centerX());
        }
        if (rectNow.right > rectPre.right) {  //右侧需要放大
            amplify = Math.max(amplify, rectNow.width() / 2.0f / (rectPre.right - rectNow.centerX()));
        }
        if (rectNow.top < 0) {  //需要上下拉伸
            amplify = Math.max(amplify, rectNow.height() / 2.0f / rectNow.centerY());
        }
        if (rectNow.bottom > rectPre.bottom) {  //需要上下拉伸
            amplify = Math.max(amplify, rectNow.height() / 2.0f / (rectPre.bottom - rectNow.centerY()));
        }
        //开始放大
        matrix_rotate.preScale(amplify, amplify, rectNow.centerX(), rectNow.centerY());
        matrix = matrix_rotate;
        return matrix;
    }

    //用于设置保存进度通知及完成后通知回调
    public interface PhotoSaveListener {
        /**
         * On success the paths are in crop order, with failed exports left out. isOK can be false
         * while the list is non-empty. An origin decode failure sends false with a null list.
         */
        void onPhotoSaved(boolean isOK, List filePaths);
    }

    public interface SaveDialogStatusListener {
        /**
         * Receives values from 0 to 100 covering decode and compression. onCancelled fires at most
         * once, because callers null the field afterwards.
         */
        void onSaveProgressUpdate(int progress);

        void onCancelled();
    }

    public interface ExtraPhotoListener {
        /**
         * Note the argument order: height comes before width. scale is img_scale, and sceneName
         * comes from the photo metadata. onExtractPreviewDone may arrive earlier with a cached
         * gallery bitmap.
         */
        void onExtractPhotoDone(Bitmap bitmap, int photoHeight, int photoWidth, float scale, String sceneName);

        void onExtractPreviewDone(Bitmap bitmap);

        void onFailed();
    }

    private void initForBitmapInfo() {
        // Each parse consumes its stream, so the source is opened separately for EXIF, for the
        // bounds decode and for XMP.
        InputStream stream = mSource.getInputStream();
        mPhotoMataData.extractExifData(stream);
        IOUtils.close(TAG, stream);

        // EXIF may not record a size; a bounds-only decode then reads the dimensions without
        // allocating pixels.
        if (mPhotoMataData.width == -1 || mPhotoMataData.height == -1) {
            BitmapFactory.Options preOptions = new BitmapFactory.Options();
            preOptions.inJustDecodeBounds = true;
            stream = mSource.getInputStream();
            BitmapFactory.decodeStream(stream, null, preOptions);
            mPhotoMataData.width = preOptions.outWidth;
            mPhotoMataData.height = preOptions.outHeight;
            IOUtils.close(TAG, stream);
        }
        mOriginWidth = mPhotoMataData.width;
        mOriginHeight = mPhotoMataData.height;
        //对图片的高宽进行转置
        if (mPhotoMataData.orientation == 5
                || mPhotoMataData.orientation == 6
                || mPhotoMataData.orientation == 7
                || mPhotoMataData.orientation == 8) {
            // Orientations 5 to 8 are the EXIF quarter-turn cases. A 4000x3000 file with
            // orientation 6 becomes width 3000 and height 4000.
            mOriginWidth = mPhotoMataData.height;
            mOriginHeight = mPhotoMataData.width;
        }
        try {
            stream = mSource.getInputStream();
            mPhotoMataData.extractXmpData(stream);
            // Runs on the same stream right after XMP parsing. If extractXmpData throws
            // XMPException, the water mark check is skipped. Other exceptions are not caught here.
            mPhotoMataData.checkWaterMark(stream);
        } catch (XMPException e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(TAG, stream);
        }
    }

    private Bitmap decodePreviewBitmap(InputStream inputStream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // highestOneBit rounds the ratio down to a power of two, so the decode is never smaller
        // than the preview. Example: 3.7 becomes (int)3, then 2; the later scale brings it to the
        // exact size.
        options.inSampleSize = Integer.highestOneBit((int) mDownSampleSize);
        options.inMutable = true;
        Log.d(TAG, "inSampleSize:" + Integer.highestOneBit((int) mDownSampleSize));
        return decodeBitmap(options, mPhotoMataData.orientation, inputStream);
    }

    private Bitmap decodeBitmap(BitmapFactory.Options options, int orientation, InputStream is) {
        // Returns null when the stream cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        if (bitmap == null) {
            return null;
        }
        if (ImageUtils.getDegreeByOrientation(orientation) == 0) {
            return bitmap;
        }
        // The rotated copy replaces the decoded bitmap, and the unrotated one is recycled so only
        // the oriented bitmap is kept.
        Bitmap returnBitmap = ImageUtils.generateBitmapWithOrientation(bitmap, orientation);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return returnBitmap;
    }

    public Uri getContentUriForExternal() {
        // Yields a file URI from the source path, or else from the thumbnail path, or else null.
        // It is used as the key for the gallery cache lookup.
        if (!TextUtils.isEmpty(mSource.getPath())) {
            return Uri.fromFile(new File(mSource.getPath()));
        } else if (!TextUtils.isEmpty(mThumbnailSource)) {
            return Uri.fromFile(new File(mThumbnailSource));
        }
        return null;
    }

    private class ExtractPhotoTask extends AsyncTask<Boolean, Integer, Boolean> {
        Boolean mIsPreview = null;
        /**
         * Starts at -1 so the first computed value, 0, is still published.
         */
        int mCurrentProgress = -1;
        Disposable timerDisposable;


        @Override
        protected Boolean doInBackground(Boolean... isPreview) {
            // A null argument ends the task with false before the source is touched.
            if ((mIsPreview = isPreview[0]) == null) {
                return false;
            }
            InputStream inputStream = null;
            try {
                // Metadata comes first: the original size and orientation drive both branches.
                initForBitmapInfo();
                inputStream = mSource.getInputStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                if (mIsPreview) {
                    // Example: an original of 4000x3000 with a preferred 1080x1440 gives ratios
                    // 2.08 and 3.70. The ratio 3.70 is used, so the preview is 1080x810.
                    mDownSampleSize = Math.max(1.0f, Math.max((float) mOriginHeight / mPreferHeight, (float) mOriginWidth / mPreferWidth));
                    mPreviewWidth = Math.round(mOriginWidth / mDownSampleSize);
                    mPreviewHeight = Math.round(mOriginHeight / mDownSampleSize);
                    // Forces a 3:4 shape. The shorter side is trimmed to a multiple of 6, so
                    // dividing by 3 is exact and both sides stay even. Example: 810 stays 810, and
                    // the other side becomes 270*4 = 1080.
                    if (mPreviewHeight > mPreviewWidth) {
                        mPreviewWidth -= mPreviewWidth % 6;
                        mPreviewHeight = mPreviewWidth / 3 * 4;
                    } else {
                        mPreviewHeight -= mPreviewHeight % 6;
                        mPreviewWidth = mPreviewHeight / 3 * 4;
                    }
                    Log.d(TAG, String.format("origin:[%d,%d], prefer width %d, prefer height %d downloadSize %f ",
                            mOriginWidth, mOriginHeight, mPreviewWidth, mPreviewHeight, mDownSampleSize));
                    img_scale = mDownSampleSize;

                    //try fast load from gallery
                    mPreviewBitmap = GalleryApiUtils.getImageCacheBitmapFromGallery(getContentUriForExternal());
                    if (mPreviewBitmap != null && mExtraPhotoListener != null) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mExtraPhotoListener.onExtractPreviewDone(mPreviewBitmap);
                            }
                        });
                    }
                    mDisplayBitmap = decodePreviewBitmap(inputStream);

                    if (mDisplayBitmap == null) {
                        return false;
                    }
                    if (mDisplayBitmap.getHeight() != mPreviewHeight || mDisplayBitmap.getWidth() != mPreviewWidth) {
                        // Scaling runs only when the sampled decode does not already match the
                        // preview size.
                        mDisplayBitmap = Bitmap.createScaledBitmap(mDisplayBitmap, mPreviewWidth, mPreviewHeight, true);
                    }
                } else {
                    //获取文件fd
                    ParcelFileDescriptor pfd = mSource.getParcelFileDescriptor("r");
                    if (pfd != null) {
                        FileChannel fileChannel = new FileInputStream(pfd.getFileDescriptor()).getChannel();
                        long size;
                        try {
                            size = fileChannel.size();
                        } finally {
                            fileChannel.close();
                            pfd.close();
                        }
                        options.inMutable = true;

                        //分段计时图片读取进度
                        long tmpTime = System.currentTimeMillis();
                        // Maps bytes read to progress 0 to 50 and publishes only on change.
                        // Example: with size 5,000,000, reading 2,500,000 bytes gives 25. The
                        // multiply is done in long, so large files do not overflow.
                        InputStream countingStream = new CountingInputStream(inputStream) {
                            @Override
                            protected synchronized void afterRead(int n) {
                                super.afterRead(n);
                                final long totalBytes = this.getCount();
                                int progress = (int) (totalBytes * 50 / size);
                                if (progress != mCurrentProgress) {
                                    publishProgress(progress);
                                    mCurrentProgress = progress;
                                }
                            }
                        };
                        Bitmap bitmap = BitmapFactory.decodeStream(countingStream, null, options);
                        Log.d(TAG, String.format("decodeStream cost %s ms", System.currentTimeMillis() - tmpTime));

                        if (ImageUtils.getDegreeByOrientation(mPhotoMataData.orientation) == 0) {
                            mOriginBitmap = bitmap;
                        } else {
                            tmpTime = System.currentTimeMillis();
                            // Rotation gives no progress of its own, so a timer adds 1 every 200
                            // ms. Values up to 79 are published; at 80 the value is pinned and no
                            // longer published. Example: starting at 50, it takes about 30 ticks
                            // (6 s) to reach 80.
                            timerDisposable = Observable.interval(200, TimeUnit.MILLISECONDS)
                                    .subscribeOn(Schedulers.io())
                                    .subscribe(new Consumer<Long>() {
                                        @Override
                                        public void accept(Long aLong) {
                                            mCurrentProgress++;
                                            Log.d(TAG, String.format("rotate a bitmap with %d times of interval ", aLong));
                                            if (mCurrentProgress < 80) {
                                                publishProgress(mCurrentProgress);
                                                Log.d(TAG, "publishProgress " + mCurrentProgress);
                                            } else {
                                                mCurrentProgress = 80;
                                            }
                                        }
                                    });
                            mOriginBitmap = ImageUtils.generateBitmapWithOrientation(bitmap, mPhotoMataData.orientation);
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            // Disposed right after rotation, so no tick publishes once the result
                            // is ready.
                            timerDisposable.dispose();
                            Log.d(TAG, String.format("disposable dispose or generateBitmapWithOrientation cost %s ms", System.currentTimeMillis() - tmpTime));

                        }
                        // Saved for SaveTask. Without rotation this is the byte-count value, at
                        // most 50.
                        totalDecodeProgress.set(mCurrentProgress);
                        mOriginBitmap = sweepWaterMark(mOriginBitmap);
                        Log.d(TAG, "decode Origin Bitmap cost " + (System.currentTimeMillis() - tmpTime) + " ms");
                    } else {
                        Log.e(TAG, "doInBackground: fpd is null");
                        return false;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Closes the source stream on every exit, including the early false returns.
                IOUtils.close(TAG, inputStream);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if (mIsPreview) {
                if (mExtraPhotoListener == null) {
                    Log.e(TAG, "mExtraPhotoListener == null");
                    // With no listener to take it, the decoded preview is recycled here.
                    if (mDisplayBitmap != null && !mDisplayBitmap.isRecycled()) {
                        mDisplayBitmap.recycle();
                    }
                } else if (b) {
                    mExtraPhotoListener.onExtractPhotoDone(mDisplayBitmap, mOriginHeight, mOriginWidth, img_scale, mPhotoMataData.aiSceneAndFaceInfo);
                } else {
                    mExtraPhotoListener.onFailed();
                }
            } else {
                if (b) {
                    // The new SaveTask holds only a weak reference to this manager.
                    mSaveTask = new SaveTask(PhotoManager.this);
                    mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    Log.d(TAG, "extract Origin Bitmap success");
                } else {
                    mPhotoSaveListener.onPhotoSaved(false, null);
                    Log.e(TAG, "extract Origin Bitmap failed");
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d(TAG, "Decode Origin Bitmap with ProgressUpdate: " + values[0]);
            // Runs on the main thread and forwards the raw decode value (0 to 80) as overall
            // progress.
            mSaveDialogStatusListener.onSaveProgressUpdate(values[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "ExtractPhotoTask onCancelled");
            // Preview tasks have no save dialog, so only origin tasks notify it. Nulling the field
            // prevents a second onCancelled call.
            if (!mIsPreview) {
                if (mSaveDialogStatusListener != null) {
                    mSaveDialogStatusListener.onCancelled();
                    mSaveDialogStatusListener = null;
                }
            }
            // Stops the progress timer if cancellation comes in the middle of a rotation.
            if (timerDisposable != null && !timerDisposable.isDisposed()) {
                timerDisposable.dispose();
            }
        }
    }

    /**
     * Static nested class with a weak reference, so the task does not keep the manager alive. Each
     * export adds up to 100 to atomicInteger, and onProgressUpdate averages this over
     * totalSavedPhotoNumber.
     */
    private static class SaveTask extends AsyncTask<Void, AtomicInteger, Boolean> {
        private final AtomicInteger atomicInteger;
        private final int initProgress = 0;
        private int lastTotalCompressProgress = 0;
        List exportedOrderStorageList;// 保证去除失败图片以外的成功图片的顺序
        private WeakReference<PhotoManager> mPhotoManagerReference;

        /**
         * Count of crops marked for export, including those whose output insert failed.
         */
        private int totalSavedPhotoNumber;

        ThreadPoolExecutor mThreadExecutor = null;
        boolean success = true;
        /**
         * Native address of the locked origin pixels, shared by the parallel unrotated exports.
         */
        long bitmapAddress;

        SaveTask(PhotoManager photoManager) {
            super();
            mPhotoManagerReference = new WeakReference<>(photoManager);
            exportedOrderStorageList = new LinkedList();
            atomicInteger = new AtomicInteger(initProgress);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            PhotoManager photoManager = mPhotoManagerReference.get();
            if (photoManager != null) {
                // 保存有效的storage
                if (mThreadExecutor == null || mThreadExecutor.isShutdown()) {
                    // With an unbounded queue, tasks beyond six running ones wait in the queue.
                    mThreadExecutor = new ThreadPoolExecutor(6, 12, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
                }
                // Pixels are locked once for every parallel worker. concurrentCompress reads the
                // region through this address.
                bitmapAddress = AutoCropJni.LockBitmap(photoManager.mOriginBitmap);
                int lastOrderIndex = -1;
                // First pass, run in order: creates one output entry per crop, or null, keeping
                // list indexes aligned with crop indexes. lastOrderIndex ends up as the last crop
                // whose insert succeeded.
                for (int i = 0; i < photoManager.mAICropDataArray.size(); i++) {
                    AICropData aiCropData = (AICropData) photoManager.mAICropDataArray.get(i);
                    if (aiCropData.isNeedExport()) {
                        totalSavedPhotoNumber++;
                        String createPath = FileUtils.safeGenerateAutoCropImagePath(BaseStorageUtils.getRelativePath(BaseFileUtils.getParentFolderPath(photoManager.mSource.getPath())),
                                aiCropData.getFileName());
                        XResult xResult = XStorage.insert(createPath, "autocrop");
                        Log.d(TAG, "autocrop photomanager doInBackground: xResult=" + xResult.toString());
                        if (xResult.isSuccess()) {
                            Storage storage = new Storage(createPath, xResult.getUri());
                            lastOrderIndex = i;
                            exportedOrderStorageList.add(storage);
                        } else {
                            exportedOrderStorageList.add(null);
                        }
                    } else {
                        exportedOrderStorageList.add(null);
                    }
                }
                // Second pass: only unrotated crops go to the pool. Copies into final locals let
                // the Runnable capture the loop values.
                for (int orderIndex = 0; orderIndex < photoManager.mAICropDataArray.size(); orderIndex++) {
                    AICropData tempData = (AICropData) photoManager.mAICropDataArray.get(orderIndex);
                    if (tempData.isNeedExport() && tempData.getRotationAngle() == 0) {
                        int currentIdx = orderIndex;
                        AICropData finalTempData = tempData;
                        int finalLastOrderIndex = lastOrderIndex;
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // A null Storage (failed insert) makes export return false. Only
                                // the crop at finalLastOrderIndex gets the bumped timestamp.
                                boolean result = exportWithoutRotation(photoManager.mOriginBitmap, bitmapAddress, getOriginPos(finalTempData), ((Storage) exportedOrderStorageList.get(currentIdx)), photoManager.mPhotoMataData, finalLastOrderIndex == currentIdx);
                                // Workers update the shared list and the success flag under the
                                // task's lock.
                                synchronized (SaveTask.this) {
                                    if(!result){
                                        exportedOrderStorageList.set(currentIdx,null);
                                    }
                                    success &= result;
                                }
                                Log.d(TAG, String.format("%s export: %b", finalTempData.getAspectRatio(), result));
                            }
                        };
                        mThreadExecutor.execute(r);
                    }
                }
                // shutdown lets queued work finish but accepts no more. The wait repeats until
                // every worker has finished.
                mThreadExecutor.shutdown();
                try {
                    while (!mThreadExecutor.isTerminated()) {
                        try {
                            mThreadExecutor.awaitTermination(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    // Unlocking is in finally, after every worker has finished.
                    // Rotated exports run after this point and pass address 0.
                    AutoCropJni.UnlockBitmap(photoManager.mOriginBitmap);
                    Log.d(TAG, "unlock concurrent origin bitmap");

                }
                Log.d(TAG, "end save image without rotation");
                // Third pass: rotated crops run one at a time on this thread. They build their own
                // bitmaps, so they do not need the locked address.
                for (int i = 0; i < photoManager.mAICropDataArray.size(); i++) {
                    AICropData aiCropData = (AICropData) photoManager.mAICropDataArray.get(i);
                    if(aiCropData.isNeedExport() && aiCropData.getRotationAngle()!=0) {
                        boolean result = exportWithRotation(photoManager.mOriginBitmap, getOriginPos(aiCropData), ((Storage) exportedOrderStorageList.get(i)), photoManager.mPhotoMataData, lastOrderIndex == i, aiCropData.getRotationAngle());
                        if (!result) {
                            exportedOrderStorageList.set(i, null);
                        }
                        success &= result;
                        Log.d(TAG, String.format("%s export: %b", aiCropData.getAspectRatio(), result));
                    }
                }
                // Recycled only after all three passes, since every export reads from it.
                if (photoManager.mOriginBitmap != null) {
                    photoManager.mOriginBitmap.recycle();
                }
            }
            // False if any attempted export failed; crops not marked for export do not affect it.
            return success;
        }

        private int[] getOriginPos(AICropData aiCropData) {
            // Float corners are truncated toward zero. The order x1, y1, x2, y2 is what export
            // uses to derive width and height.
            return new int[]{(int) aiCropData.getX1(), (int) aiCropData.getY1(), (int) aiCropData.getX2(), (int) aiCropData.getY2()};
        }


        public OutputStream openOutputStream(Uri uri) throws FileNotFoundException {
            // file URIs are written directly. Other schemes go through the ContentResolver.
            String scheme = uri.getScheme();
            if ("file".equals(scheme)) {
                return new FileOutputStream(uri.getPath());
            }
            return StaticContext.sGetAndroidContext().getContentResolver().openOutputStream(uri);
        }

        private boolean exportWithoutRotation(Bitmap bitmap, long bitmapAddress, int[] region, Storage outputPath, PhotoMetaData photoMetaData, boolean isLastOrderIndex) {
            return export(bitmap, bitmapAddress, region, outputPath, photoMetaData, isLastOrderIndex, 0);
        }

        private boolean exportWithRotation(Bitmap originBitmap, int[] region, Storage storage, PhotoMetaData mPhotoMataData,
                                           boolean increaseSecond, int rotateDegree) {
            return export(originBitmap, 0, region, storage, mPhotoMataData, increaseSecond, rotateDegree);
        }


        private boolean export(Bitmap bitmap, long bitmapAddress, int[] region, Storage storage, PhotoMetaData photoMetaData, boolean increaseSecond, int rotateDegree) {
            // A null bitmap, Storage or URI returns false without writing anything.
            if (bitmap == null || storage == null) {
                return false;
            }
            boolean result = false;
            Uri outputUri = storage.getUri();
            if (outputUri == null) {
                return false;
            }
            OutputStream outputStream = null;
            long startTime = System.currentTimeMillis();
            ExifInterface exifInterface = new ExifInterface();
            // Metadata is copied from the source, then the thumbnail, comments and XMP are
            // cleared. Orientation is set to 1 because the pixels are already upright; the maker
            // note is carried over.
            exifInterface.copyAttributes(photoMetaData.mSupportExif);
            exifInterface.setMimeType(4);
            exifInterface.setThumbnailBytes(null);

            exifInterface.setAttribute("Orientation", "1");
            exifInterface.setAttribute("XiaomiComment", null);
            exifInterface.setAttribute("UserComment", null);
            exifInterface.setAttribute("AiCompositionInfo", null);
            //清除xmp信息
            exifInterface.setAttribute("Xmp", null);

            exifInterface.setXiaomiMakerNote(photoMetaData.mSupportExif.getXiaomiMakerNote());
            if (increaseSecond) {
                // Only the last saved crop gets takenTime plus 1000 as its date-time.
                ExifUtil.setDateTime(exifInterface, photoMetaData.takenTime + 1000, true);
            }
            // Example: region {100, 200, 1100, 950} gives width 1000 and height 750.
            final int outputHeight = region[3] - region[1];
            final int outputWidth = region[2] - region[0];
            Log.d(TAG, String.format("uri %s 对应的宽高为 [%d,%d]", outputUri.getPath(), outputWidth, outputHeight));
            exifInterface.setAttribute("ImageWidth", String.valueOf(outputWidth));
            exifInterface.setAttribute("ImageLength", String.valueOf(outputHeight));
            int saveQuality = 90;

            byte[] iccVal = null;

            // Wide-gamut bitmaps get ICC profile bytes embedded; otherwise iccVal stays null.
            if (bitmap.getColorSpace().isWideGamut()) {
                Resources resources = StaticContext.sGetAndroidContext().getResources();
                iccVal = WcgUtils.getIccByteArray(resources);
            }
            ProgressHandler progressHandler = new ProgressHandler() {
                int lastPublishProgress = 0;

                @Override
                public void getProgress(int progress) {
                    // Converts the reported value, taken against outputHeight, to a percent. Only
                    // the change since the last report is added to the shared counter, so each
                    // export adds at most 100. Example: height 750 and progress 375 give 50; if 40
                    // was reported before, 10 is added.
                    int progressInt = (int) (progress * 100L / outputHeight);
                    if (lastPublishProgress != progressInt) {
                        atomicInteger.addAndGet(progressInt - lastPublishProgress);
                        publishProgress(atomicInteger);
                        lastPublishProgress = progressInt;
                    }
                }
            };

            try {
                outputStream = exifInterface.getExifWriterStream(openOutputStream(outputUri), iccVal);
                if (rotateDegree != 0) {
                    // Crops the region first, then draws it through getRotatedMatrix onto a
                    // same-size ARGB_8888 canvas, so the rotated crop fills the frame. sRGB is
                    // used when the source has no color space.
                    Bitmap cropBitmap = Bitmap.createBitmap(bitmap, region[0], region[1], outputWidth, outputHeight, null, true);
                    Bitmap copyBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888, true,
                            bitmap.getColorSpace() == null ? ColorSpace.get(ColorSpace.Named.SRGB) : bitmap.getColorSpace());
                    Canvas canvas = new Canvas(copyBitmap);
                    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    canvas.drawBitmap(cropBitmap, getRotatedMatrix(rotateDegree, outputWidth, outputHeight), p);
                    result = AutoCropJni.compress(copyBitmap, outputStream, saveQuality, progressHandler);
                    cropBitmap.recycle();
                } else {
                    // Compresses the region straight from the locked origin pixels, with no
                    // intermediate bitmap.
                    result = AutoCropJni.concurrentCompress(bitmap, bitmapAddress, region, outputStream, saveQuality, progressHandler);
                }
                // Flush happens only after a successful compress. The stream is closed in finally
                // either way.
                if (result) {
                    outputStream.flush();
                }


            } catch (FileNotFoundException e) {
                Log.e(TAG, "outputStream not found", e);
            } catch (IOException e) {
                Log.w(TAG, e);
            } finally {
                IOUtils.close(TAG, outputStream);
            }
            Log.d(TAG, String.format("image: uri %s ,saved quality %d, compress cost %d", outputUri.getPath(), saveQuality, System.currentTimeMillis() - startTime));
            return result;
        }

        @Override
        protected void onProgressUpdate(AtomicInteger... values) {
            super.onProgressUpdate(values);
            PhotoManager photoManager = mPhotoManagerReference.get();
            if (totalSavedPhotoNumber > 0 && photoManager != null) {
                // Example: decode ended at 50, two images, counter at 120. The average is 60 and
                // formatTotal is 100/50 = 2, so 60/2 + 50 = 80 is reported.
                int totalCompressProgress = (int) (values[0].get() / totalSavedPhotoNumber);
                if (lastTotalCompressProgress != totalCompressProgress) {
                    Log.d(TAG, "onCompressProgressUpdate: " + totalCompressProgress);
                    lastTotalCompressProgress = totalCompressProgress;
                    float formatTotal = 100.0f / (100.0f - photoManager.totalDecodeProgress.get());
                    photoManager.mSaveDialogStatusListener.onSaveProgressUpdate((int) (totalCompressProgress / formatTotal + photoManager.totalDecodeProgress.get()));
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            PhotoManager photoManager = mPhotoManagerReference.get();
            // With no manager or save listener, the outputs are left as written and only an error
            // is logged.
            if (photoManager == null || photoManager.mPhotoSaveListener == null) {
                Log.e(TAG, "save photo on Error!");
            } else {
                List result = new LinkedList();
                // Null entries (skipped, failed insert or failed export) are left out. The rest
                // are scanned and upserted into the media store, or deleted if the task was
                // cancelled.
                for (int i = 0; i < exportedOrderStorageList.size(); i++) {
                    Storage storage = (Storage) exportedOrderStorageList.get(i);
                    if (storage != null) {
                        if (!isCancelled()) {
                            BaseMediaUtils.triggerScanFile(storage.getPath());
                            MediaStoreUtils.upsert(StaticContext.sGetAndroidContext(), storage.getPath());
                            result.add(storage.getPath());
                        } else {
                            StaticContext.sGetAndroidContext().getContentResolver().delete(storage.getUri(), null, null);
                        }
                    }
                }

                // aBoolean may be false while result still holds the crops that did succeed.
                photoManager.mPhotoSaveListener.onPhotoSaved(aBoolean, result);
            }
            Log.d(TAG, "end Save : " + aBoolean);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.d(TAG, "SaveTask onCancelled");
            // Deletes every inserted entry, including ones already written in full.
            for (int i = 0; i < exportedOrderStorageList.size(); i++) {
                Storage storage = (Storage) exportedOrderStorageList.get(i);
                if (storage != null) {
                    StaticContext.sGetAndroidContext().getContentResolver().delete(storage.getUri(), null, null);
                }
            }
            PhotoManager photoManager = mPhotoManagerReference.get();
            if (photoManager != null) {
                if (photoManager.mSaveDialogStatusListener != null) {
                    photoManager.mSaveDialogStatusListener.onCancelled();
                    photoManager.mSaveDialogStatusListener = null;
                }
                // Clearing the save listener means no onPhotoSaved call arrives after a cancel.
                if (photoManager != null && photoManager.mPhotoSaveListener != null) {
                    photoManager.mPhotoSaveListener = null;
                }
            }
            // Zero makes onProgressUpdate skip any progress still queued.
            totalSavedPhotoNumber = 0;
        }
    }
}
