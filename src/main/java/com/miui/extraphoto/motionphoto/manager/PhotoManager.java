/*
 * Loads a motion photo's metadata and display bitmap off the main thread, then serves timing
 * values to players and saves the frames or the embedded video as new files. The caller sets the
 * source Storage first. ExtraPhotoTask fills the shared metadata and the display bitmap, and the
 * save and export methods read them later. Each save or export first reserves a destination
 * through XStorage and then hands it to a background task or the GIF maker. Starting a new job of
 * the same kind stops the previous one, and release stops all of them.
 */
package com.miui.extraphoto.motionphoto.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.util.Log;

import com.adobe.xmp.XMPException;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.FileUtils;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.common.utils.MediaStoreUtils;
import com.miui.extraphoto.motionphoto.PhotoInfoProvider;
import com.miui.extraphoto.motionphoto.VideoFrameProvider;
import com.miui.extraphoto.motionphoto.codec.YUVData;
import com.miui.extraphoto.motionphoto.gifmaker.FromYuvGifMaker;
import com.miui.extraphoto.motionphoto.xmp.ImageMetaData;
import com.miui.mediaeditor.bizlibs.storage.utils.EditorFileUtils;
import com.miui.mediaeditor.storage.entrance.XResult;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseMediaUtils;
import com.miui.mediaeditor.storage.utils.BaseStorageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PhotoManager implements PhotoInfoProvider {
    private Storage mSource;
    private Bitmap mDisplayBitmap;
    /**
     * Created eagerly so the getters never see null; until ExtraPhotoTask has filled it, they
     * return the fields' initial values.
     */
    private ImageMetaData mCurrentImageMetaData = new ImageMetaData();
    /**
     * Set only by ExtraPhotoTask, and only when the current photo is not the origin photo;
     * otherwise it stays null and the origin getters fall back to the current metadata.
     */
    private ImageMetaData mOriginImageMetaData;
    /**
     * The three job fields below are kept so that a repeated request or release() can stop the
     * running job.
     */
    private SaveVideoTask mSaveVideoTask;
    private SaveFrameTask mSaveFrameTask;
    private ExtraPhotoListener mExtraPhotoListener;
    private FromYuvGifMaker mFromYuvGifMaker;

    public PhotoManager(ExtraPhotoListener extraPhotoListener) {
        mExtraPhotoListener = extraPhotoListener;
    }

    /**
     * Must be called before extractPhotoParamsAsync or any save or export, because they all
     * dereference mSource without a null check.
     */
    public void setSource(Storage source) {
        mSource = source;
    }

    public interface ExtraPhotoListener {
        void onExtraPhotoDone(boolean success, Bitmap bitmap);
    }

    /**
     * The result arrives through ExtraPhotoListener in onPostExecute, on the main thread.
     */
    public void extractPhotoParamsAsync() {
        new ExtraPhotoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void doSaveFrame(YUVData data, boolean isOrigin, Context context, MediaFormat mediaFormat, PhotoSaveListener photoSaveListener) {
        // Stopping cancels the old task and drops its listener, so only the latest save reports
        // back.
        if (mSaveFrameTask != null) {
            mSaveFrameTask.stop();
        }
        // The new JPEG path sits in the same relative folder as the source.
        String path = EditorFileUtils.safeGenerateImagePath(BaseStorageUtils.getRelativeFolder(mSource.getPath()), "jpg", false);

        XResult xResult = XStorage.insert(path, "doSaveFrame");
        Log.d("PhotoManager_", "doSaveFrame: xResult=" + xResult.toString());
        // A failed insert leaves dstStorage null, and SaveFrameTask then reports failure without
        // writing anything.
        Storage dstStorage = xResult.isSuccess() ? new Storage(path, xResult.getUri()) : null;

        Resources resources = context.getResources();
        // The application context is passed so the task does not hold on to the caller's context.
        mSaveFrameTask = new SaveFrameTask(context.getApplicationContext(), this, resources, dstStorage, isOrigin, mediaFormat, photoSaveListener);
        mSaveFrameTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Clearing the listener makes a still-pending ExtraPhotoTask finish silently.
     */
    public void release() {
        if (mSaveVideoTask != null) {
            mSaveVideoTask.stop();
        }
        if (mSaveFrameTask != null) {
            mSaveFrameTask.stop();
        }
        if (mFromYuvGifMaker != null) {
            mFromYuvGifMaker.stop();
        }
        setExtraPhotoListener(null);
    }

    public void doExportGif(VideoFrameProvider videoFrameProvider, Context context, MediaFormat mediaFormat, FromYuvGifMaker.OnMakeCompleteListener gifMakerListener) {
        if (mFromYuvGifMaker != null) {
            mFromYuvGifMaker.stop();
        }
        List<YUVData> yuvList = new ArrayList<>();
        int maxFps = 10;
        // The duration is treated as microseconds: a 3,500,000 µs clip gives 3.5 s × 10 = 35,
        // truncated to an int.
        int imgCount = (int) (videoFrameProvider.getDuration() / 1000_000f * maxFps);
        YUVData yuvData;
        // The bound is inclusive, so 35 yields 36 frames at progress 0, 1/35, …, 1, which covers
        // both ends of the clip.
        for (int i = 0; i <= imgCount; i++) {
            float percent = ((float) i) / imgCount;
            yuvData = videoFrameProvider.getDataByProgress(percent);
            yuvList.add(yuvData);
        }
        // As with frames, a failed insert hands the GIF maker a null destination.
        String path = EditorFileUtils.safeGenerateGifPath(BaseStorageUtils.getRelativeFolder(mSource.getPath()), false);
        XResult xResult = XStorage.insert(path, "doExportGif");
        Log.d("PhotoManager_", "doExportGif: xResult=" + xResult.toString());
        Storage dstStorage = xResult.isSuccess() ? new Storage(path, xResult.getUri()) : null;
        // The maker receives the sampled frames, the 10 fps rate and the current photo's taken
        // time.
        mFromYuvGifMaker = new FromYuvGifMaker(context.getApplicationContext(), yuvList, dstStorage, maxFps, 500, 500, mCurrentImageMetaData.takenTime, mediaFormat, gifMakerListener);
        mFromYuvGifMaker.makeAsync();
    }

    public void doSaveVideo(Context context, VideoSaveListener videoSaveListener) {
        if (mSaveVideoTask != null) {
            mSaveVideoTask.stop();
        }
        // The video goes into the source's folder, and a null dstStorage makes SaveVideoTask
        // return false at once.
        String path = EditorFileUtils.safeGenerateVideoPath(BaseStorageUtils.getRelativeFolder(mSource.getPath()), false);
        XResult xResult = XStorage.insert(path, "doSaveVideo");
        Log.d("PhotoManager_", "doSaveVideo: xResult=" + xResult.toString());
        Storage dstStorage = xResult.isSuccess() ? new Storage(path, xResult.getUri()) : null;
        mSaveVideoTask = new SaveVideoTask(context.getApplicationContext(), this, dstStorage, videoSaveListener);
        mSaveVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface PhotoSaveListener {
        void onPhotoSaved(boolean success, String photoPath, Bitmap transitionBitmap);
    }

    public interface VideoSaveListener {
        void onVideoSaved(boolean success, String videoPath);
    }

    public Storage getSource() {
        return mSource;
    }

    /**
     * This value is counted from the end of the file: SaveVideoTask skips totalLength minus this
     * value to reach the video.
     */
    public long getVideoOffset() {
        return mCurrentImageMetaData.videoOffset;
    }

    @Override
    public long getSelectPresentationTimeUs() {
        return mCurrentImageMetaData.videoPresentationTimeUs;
    }

    @Override
    public long getOriginPresentationTimeUs() {
        // When no separate origin metadata was read, the current photo is the origin, so both
        // times are the same.
        if (mOriginImageMetaData != null) {
            return mOriginImageMetaData.videoPresentationTimeUs;
        }
        return mCurrentImageMetaData.videoPresentationTimeUs;
    }

    @Override
    public Bitmap getDisplayImage() {
        return mDisplayBitmap;
    }

    public long getTotalLength() {
        return mCurrentImageMetaData.totalLength;
    }

    /**
     * Reads EXIF and XMP of the current image, reads the origin image's size and XMP when they
     * differ, and decodes the display bitmap. Success means only that a bitmap was produced.
     */
    private class ExtraPhotoTask extends AsyncTask<Void, Bitmap, Void> {
        boolean mSuccess = false;
        @Override
        protected Void doInBackground(Void... voids) {
            InputStream inputStream = null;
            try {
                long startTime = System.currentTimeMillis();
                long endTime;
                // Every read step opens a fresh stream, because each extractor consumes the stream
                // it is given.
                inputStream = mSource.getInputStream();
                if (inputStream != null) {
                    mCurrentImageMetaData.extractImageExifData(inputStream);
                    IOUtils.close("PhotoManager_", inputStream);
                    endTime = System.currentTimeMillis();
                    Log.d("PhotoManager_", String.format(Locale.US, "decode current exif cost : %d", Math.abs(endTime - startTime)));
                    inputStream = mSource.getInputStream();
                    mCurrentImageMetaData.extractImageXmpData(inputStream);
                    IOUtils.close("PhotoManager_", inputStream);
                    startTime = System.currentTimeMillis();
                    Log.d("PhotoManager_", String.format(Locale.US, "decode current xmp cost : %d", Math.abs(startTime - endTime)));

                    mCurrentImageMetaData.extractDataFromOriginFile(mSource);

                    // For a non-origin photo, skipToNext moves a new stream past the current
                    // image, so the origin image's size and XMP are read from what follows. This
                    // is done once per extractor.
                    if (!mCurrentImageMetaData.isOriginPhoto()) {
                        mOriginImageMetaData = new ImageMetaData();
                        inputStream = mSource.getInputStream();
                        mCurrentImageMetaData.skipToNext(inputStream);
                        mOriginImageMetaData.extractImageSizeData(inputStream);
                        IOUtils.close("PhotoManager_", inputStream);
                        endTime = System.currentTimeMillis();
                        Log.d("PhotoManager_", String.format(Locale.US, "decode origin exif cost : %d", Math.abs(startTime - endTime)));
                        inputStream = mSource.getInputStream();
                        mCurrentImageMetaData.skipToNext(inputStream);
                        mOriginImageMetaData.extractImageXmpData(inputStream);
                        IOUtils.close("PhotoManager_", inputStream);
                        startTime = System.currentTimeMillis();
                        Log.d("PhotoManager_", String.format(Locale.US, "decode origin xmp cost : %d", Math.abs(startTime - endTime)));
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if (mCurrentImageMetaData.isOriginPhoto()) {
                        // The origin photo is decoded at quarter width and height, e.g. 4000×3000
                        // becomes 1000×750.
                        options.inSampleSize = 4;
                    }
                    inputStream = mSource.getInputStream();
                    mDisplayBitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    IOUtils.close("PhotoManager_", inputStream);
                    // The decoded color space is shared with the rest of the motion-photo code,
                    // and sRGB is used when the decoder reports none.
                    MotionPhotoColoSpaceManager.INSTANCE.setColorSpace(options.outColorSpace != null ? options.outColorSpace : ColorSpace.get(ColorSpace.Named.SRGB));
                    // Rotation by the EXIF orientation comes before the watermark step, which then
                    // receives that same orientation.
                    mDisplayBitmap = ImageUtils.generateBitmapWithOrientation(mDisplayBitmap, mCurrentImageMetaData.orientation);
                    mDisplayBitmap = mCurrentImageMetaData.waterMarkManager.sweepWaterMarkWithOriginOrientation(mDisplayBitmap, inputStream, mCurrentImageMetaData.orientation);
                    endTime = System.currentTimeMillis();
                    Log.d("PhotoManager_", String.format(Locale.US, "decode bitmap cost : %d", Math.abs(startTime - endTime)));
                    // Any caught exception skips this line, so mSuccess stays false.
                    mSuccess = mDisplayBitmap != null;
                } else{
                    Log.e("PhotoManager_", "InputStream is null");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (XMPException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, so a stream left open by an exception is still closed.
                IOUtils.close("PhotoManager_", inputStream);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The listener may have been cleared by release(), hence the check.
            if (mExtraPhotoListener != null) {
                mExtraPhotoListener.onExtraPhotoDone(mSuccess, mDisplayBitmap);
            }
        }
    }

    /**
     * Copies the video bytes at the tail of the source into the reserved destination, then
     * registers the file with the media store.
     */
    private static class SaveVideoTask extends AsyncTask<Void, Void, Boolean> {

        private Context mContext;
        private PhotoManager mPhotoManager;
        private Storage mOutput;
        private VideoSaveListener mVideoSaveListener;

        SaveVideoTask(Context context, PhotoManager photoManager, Storage output, VideoSaveListener listener) {
            mContext = context;
            mPhotoManager = photoManager;
            mOutput = output;
            mVideoSaveListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            boolean isSuccess = false;
            // No destination means nothing to write or delete.
            if (mOutput == null) {
                return false;
            }
            FileUtils.createDirIfNotExist(mOutput.getPath());
            try {
                inputStream = mPhotoManager.getSource().getInputStream();
                // Example: totalLength 5,000,000 and videoOffset 1,200,000 skip 3,800,000 bytes,
                // so the last 1,200,000 bytes are copied.
                long offset = mPhotoManager.getTotalLength() - mPhotoManager.getVideoOffset();
                // A short skip means the source is shorter than the metadata claims, so the save
                // fails instead of copying the wrong bytes.
                if (inputStream.skip(offset) != offset) {
                    return false;
                }

                outputStream = new BufferedOutputStream(XStorage.openOutputStreamSafely(mOutput.getUri(), true));
                byte[] buffer = new byte[4 * 1024];
                int bytes = 0;
                // cancel(true) interrupts the worker thread, so checking for an interrupt between
                // chunks lets stop() end a long copy.
                while ((bytes = inputStream.read(buffer)) > 0) {
                    if (Thread.interrupted()) {
                        return false;
                    }
                    outputStream.write(buffer, 0, bytes);
                }
                outputStream.flush();

                // Scanning and upserting happen only after the full copy has been flushed.
                BaseMediaUtils.triggerScanFile(mOutput.getPath());
                MediaStoreUtils.upsert(mContext, mOutput.getPath());
                isSuccess = true;
                // isSuccess is set before returning so that the finally block keeps the file.
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IOUtils.close("PhotoManager_", inputStream);
                IOUtils.close("PhotoManager_", outputStream);
                // Every failure inside the try, including the early returns, ends here and deletes
                // the partial file.
                if (!isSuccess) {
                    File file = new File(mOutput.getPath());
                    if (file.exists())
                        file.delete();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // After stop(), AsyncTask calls onCancelled instead of onPostExecute, so the cleared
            // listener is not reached here.
            mVideoSaveListener.onVideoSaved(success, mOutput != null ? mOutput.getPath() : null);
        }

        public void stop() {
            cancel(true);
            mVideoSaveListener = null;
        }
    }

    /**
     * Builds a new cover image from one chosen YUV frame and registers it, returning a bitmap the
     * caller can show during the transition.
     */
    private static class SaveFrameTask extends AsyncTask<YUVData, Bitmap, Boolean> {

        private Context mContext;
        private PhotoManager mPhotoManager;
        private Resources mResources;
        private Storage mDstStorage;
        private boolean mIsOrigin;
        private MediaFormat mMediaFormat;
        private PhotoSaveListener mPhotoSaveListener;
        private Bitmap mTransitionBitmap = null;

        SaveFrameTask(Context context, PhotoManager photoManager, Resources resources, Storage dstStorage, boolean isOrigin, MediaFormat mediaFormat, PhotoSaveListener photoSaveListener) {
            mContext = context;
            mPhotoManager = photoManager;
            mResources = resources;
            mDstStorage = dstStorage;
            mIsOrigin = isOrigin;
            mMediaFormat = mediaFormat;
            mPhotoSaveListener = photoSaveListener;
        }

        @Override
        protected Boolean doInBackground(YUVData... yuvData) {
            YUVData data = yuvData[0];
            // Choosing the origin frame writes nothing and reports false.
            if (mIsOrigin) {
                // do nothing
                return false;
            } else {
                if (mDstStorage == null) {
                    return false;
                }
                // Both metadata sets are read straight from the manager, so they must already be
                // filled by ExtraPhotoTask.
                mTransitionBitmap = MotionPhotoFormatUtils.generateNewCover(
                        mDstStorage.getUri(),
                        mResources,
                        data,
                        mPhotoManager.mCurrentImageMetaData,
                        mPhotoManager.mOriginImageMetaData,
                        mMediaFormat);
                // The result is rotated by the frame's own degree so the transition bitmap appears
                // upright.
                mTransitionBitmap = ImageUtils.generateBitmapWithDegree(mTransitionBitmap, data.degree);
            }
            BaseMediaUtils.getMediaStoreUri(mDstStorage.getPath());
            // Reached only when a cover was generated, so a destination path exists here.
            MediaStoreUtils.upsert(mContext, mDstStorage.getPath());
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (mPhotoSaveListener != null) {
                // The transition bitmap is null whenever the task returned before generating a
                // cover.
                mPhotoSaveListener.onPhotoSaved(aBoolean, mDstStorage != null ? mDstStorage.getPath() : null, mTransitionBitmap);
            }
        }

        public void stop() {
            // Dropping the listener also guards onPostExecute if the task has already finished
            // running.
            cancel(true);
            mPhotoSaveListener = null;
        }
    }

    /**
     * Passing null, as release() does, makes the result of a running extraction silently
     * discarded.
     */
    public void setExtraPhotoListener(ExtraPhotoListener mExtraPhotoListener) {
        this.mExtraPhotoListener = mExtraPhotoListener;
    }
}
