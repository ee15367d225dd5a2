/*
 * Turns a list of YUV frames into an animated GIF written to the output storage, then hands the
 * finished file to the media scanner and the media store. makeAsync runs make on the shared
 * AsyncTask pool and posts message 100 or 101 to a main-looper Handler, which calls the listener
 * with the outcome. stop raises a flag that make checks before each frame and also clears the
 * listener, so a stopped job reports nothing. One ARGB bitmap, sized from the first frame, is
 * reused to convert every frame.
 */
package com.miui.extraphoto.motionphoto.gifmaker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.FileUtils;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.common.utils.MediaStoreUtils;
import com.miui.extraphoto.motionphoto.codec.YUVData;
import com.miui.extraphoto.motionphoto.gifmaker.encoder.AnimatedGIFWriter;
import com.miui.mediaeditor.storage.entrance.XStorage;
import com.miui.mediaeditor.storage.utils.BaseMediaUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public class FromYuvGifMaker {
    private Context mContext;
    private Executor mExecutor;
    private List<YUVData> mYuvDatas;
    private Storage mOutStorage;
    private int mFrameRate;
    private int mTargetWidth;
    private int mTargetHeight;
    private OnMakeCompleteListener mOnMakeCompleteListener;
    private long mLastModifyTime;
    private MediaFormat mMediaFormat;
    /**
     * Atomic because stop writes it on the caller's thread while make reads it on a pool thread.
     */
    private AtomicBoolean mStopped = new AtomicBoolean();
    /**
     * Runs on the main looper, so listener callbacks arrive on the UI thread; the null check
     * matters because stop sets the listener to null.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mOnMakeCompleteListener != null) {
                switch (msg.what) {
                    case 100:
                        mOnMakeCompleteListener.onMakeComplete(true, mOutStorage.getPath());
                        break;
                    case 101:
                        mOnMakeCompleteListener.onMakeComplete(false, null);
                        break;
                }
            }
        }
    };

    public FromYuvGifMaker(Context context, List<YUVData> inputYuvDatas, Storage outStorage, int frameRate, int targetWidth, int targetHeight, long lastModifyTime, MediaFormat mediaFormat, OnMakeCompleteListener listener) {
        this.mContext = context;
        // The shared AsyncTask pool, so this work can run alongside other pooled tasks.
        this.mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
        this.mYuvDatas = inputYuvDatas;
        this.mOutStorage = outStorage;
        this.mFrameRate = frameRate;
        this.mTargetWidth = targetWidth;
        this.mTargetHeight = targetHeight;
        this.mOnMakeCompleteListener = listener;
        this.mLastModifyTime = lastModifyTime;
        this.mMediaFormat = mediaFormat;
    }

    /**
     * Cancellation takes effect only at the next frame boundary; make then returns false and its
     * finally block deletes the partial file.
     */
    public void stop() {
        mStopped.getAndSet(true);
        mOnMakeCompleteListener = null;
    }

    public void makeAsync() {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (make()) {
                    mHandler.sendEmptyMessage(100);
                } else {
                    mHandler.sendEmptyMessage(101);
                }
            }
        });
    }

    /**
     * Returns false for a null storage, a stop, a failed YUV conversion or an I/O error; in each
     * case after the stream is opened, the output file is removed.
     */
    public boolean make() {
        if (mOutStorage == null) {
            return false;
        }

        long startTime = System.currentTimeMillis();
        AnimatedGIFWriter writer = new AnimatedGIFWriter();
        writer.setLoopCount(0);
        FileUtils.createDirIfNotExist(mOutStorage.getPath());
        BufferedOutputStream bufferedFos = null;
        boolean result = false;

        try {
            bufferedFos = new BufferedOutputStream(XStorage.openOutputStreamSafely(mOutStorage.getUri(), true));
            writer.prepareForWrite(bufferedFos, -1, -1);
            Bitmap croppedAndScaledBitmap = null, yuvBitmap = null;
            int targetWidth = 0, targetHeight = 0;
            for (int i = 0; i < mYuvDatas.size(); i++) {
                if (mStopped.get()) {
                    // Returning here still runs finally, which closes the stream and deletes the
                    // partly written GIF.
                    return false;
                }
                YUVData yuvData = mYuvDatas.get(i);
                // Size and scale come from the first frame only, so later frames are assumed to
                // share its dimensions.
                if (yuvBitmap == null) {
                    yuvBitmap = Bitmap.createBitmap(yuvData.width, yuvData.height, Bitmap.Config.ARGB_8888);
                    // The smaller ratio fits the frame inside the target box and keeps its aspect
                    // ratio, e.g. target 480x480 with a 1920x1080 frame gives min(0.25, 0.444) =
                    // 0.25, so 480x270.
                    float scale = Math.min((float) mTargetWidth / yuvData.width, (float) mTargetHeight / yuvData.height);
                    targetWidth = (int) (yuvData.width * scale);
                    targetHeight = (int) (yuvData.height * scale);
                }
                // The frame is converted into the reused bitmap; any non-zero code aborts the
                // whole GIF.
                int errorCode = yuvData.yuv2Bitmap(mMediaFormat, yuvBitmap);
                if (errorCode != 0) {
                    Log.e(FromYuvGifMaker.class.getSimpleName(), "GifMaker yuv convert to rgba bitmap failed! result:" + errorCode);
                    return false;
                }
                croppedAndScaledBitmap = ImageUtils.zoomBitmap(yuvBitmap, targetWidth, targetHeight);
                Matrix matrix = new Matrix();
                // Each frame is rotated by its own degree, so the GIF pixels are upright and no
                // orientation tag is needed.
                matrix.postRotate(yuvData.degree);
                Bitmap rotatedBitmap = Bitmap.createBitmap(croppedAndScaledBitmap, 0, 0, croppedAndScaledBitmap.getWidth(), croppedAndScaledBitmap.getHeight(), matrix, true);
                // The delay is in milliseconds, truncated: 30 fps gives 1000/30 = 33.33, so 33. A
                // frame rate of 0 makes the float infinite, which the int cast turns into
                // Integer.MAX_VALUE.
                writer.writeFrame(bufferedFos, rotatedBitmap, (int) (1000f / mFrameRate));
            }
            if (yuvBitmap != null) {
                yuvBitmap.recycle();
            }

            if (croppedAndScaledBitmap != null) {
                croppedAndScaledBitmap.recycle();
            }

            // finishWrite goes before flush so the GIF's closing bytes are in the buffer when it
            // is pushed to the stream.
            writer.finishWrite(bufferedFos);
            bufferedFos.flush();
            // The scan and the upsert run only once the GIF is complete, so no partial file is
            // indexed.
            BaseMediaUtils.triggerScanFile(mOutStorage.getPath());
            MediaStoreUtils.upsert(mContext, mOutStorage.getPath());
            result = true;

            Log.d(FromYuvGifMaker.class.getSimpleName(), String.format(Locale.getDefault(), "single thread gif making finish, consumes: %d", (System.currentTimeMillis() - startTime)));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            IOUtils.close(FromYuvGifMaker.class.getSimpleName(), bufferedFos);
            if (!result) {
                File outputFile = new File(mOutStorage.getPath());
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            }
        }

        // This runs after the stream is closed so the close cannot bump the time again. No taken
        // time (-1 or 0) keeps the current time.
        if (result && mLastModifyTime > 0) {
            new File(mOutStorage.getPath()).setLastModified(mLastModifyTime);
        }

        return result;
    }

    /**
     * success is paired with the output path, and failure with null.
     */
    public interface OnMakeCompleteListener {
        void onMakeComplete(boolean success, String path);
    }
}
