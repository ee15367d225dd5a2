/*
 * Reads a dual-camera portrait photo from a file path and exposes its metadata, depth map and a
 * downscaled working bitmap through PhotoInfoProvider. extractPhotoParamsAsync starts a background
 * task that reads EXIF (with a width/height pass when EXIF width is zero), then XMP, then decodes
 * a quarter-size preview for the listener, then loads the whole file to split it into image and
 * depth data. The task stores its results in this object's fields, and the getters return them, so
 * reads made before it finishes see zero or null. The listener gets the preview first and then a
 * success flag, both on the main thread.
 */
package com.miui.extraphoto.refocus.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.miui.extraphoto.common.feature.watermark.WaterMarkManager;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.common.utils.MathUtils;
import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.gallery3d.exif.ExifTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class PhotoManager implements PhotoInfoProvider {
    /**
     * Highest metadata version isPhotoSupport accepts; a version code of 4 or more makes the photo
     * unsupported.
     */
    public static final int MAX_SUPPORT_VERSION = 3;
    private static final String TAG = "PhotoManager";
    /**
     * Bound handed to ImageUtils.getScaleBitmapByMaxSize when the working bitmap is made.
     */
    private static final int MAX_PROCESS_SIZE = 1280;
    private final String mSource;
    private Bitmap mProcessOriginBitmap;
    private int mOriginBitmapWidth;
    private int mOriginBitmapHeight;
    private byte[] mDepth;
    /**
     * Two file offsets that locate the image and the depth data; it is null until the task
     * computes it, and the task accepts it only when the first is above zero and the second is
     * above the first.
     */
    private int[] mDataSeparation;
    private int mProcessedWidth;
    private int mProcessedHeight;
    private ExtraPhotoListener mExtraPhotoListener;

    /**
     * Filled in place by the extraction passes; most getters read straight from it.
     */
    private DualPhotoMetaData mDualPhotoMetaData = new DualPhotoMetaData();

    public PhotoManager(String source) {
        mSource = source;
    }

    /**
     * Each call builds a new task on the shared thread pool, so two calls can run at once and both
     * write the same fields. Callbacks that arrive while no listener is set are dropped.
     */
    public void extractPhotoParamsAsync() {
        ExtractPhotoTask extractPhotoTask = new ExtractPhotoTask();
        extractPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface ExtraPhotoListener {
        void onDisplayBitmapDecode(Bitmap displayBitmap);
        void onExtraPhotoDone(boolean support);
    }

    @Override
    public boolean isPhotoSupport() {
        // The version is checked before the portrait type, so a too-new version is rejected
        // whatever its type.
        if (mDualPhotoMetaData.mVersionCode > MAX_SUPPORT_VERSION) {
            Log.d(TAG, "methods is isPhotoSupport , version is " + mDualPhotoMetaData.mVersionCode);
            return false;
        }

        // Only "mi_portrait" photos are checked for profile: profile 0 or 1 passes, while
        // "mi_portrait" with profile 2 returns false. An empty or other portrait type passes.
        if (!TextUtils.isEmpty(getPortraitType()) && getPortraitType().equals("mi_portrait") && (getProfile() != 0) && (getProfile() != 1)) {
            Log.d(TAG, String.format("methods is isPhotoSupport , PortraitType is %s , getProfile is %d" , getPortraitType() , getProfile()));
            return false;
        }

        return true;
    }

    @Override
    public int getExifWidth() {
        return mDualPhotoMetaData.getExifWidth();
    }

    @Override
    public int getExifHeight() {
        return mDualPhotoMetaData.getExifHeight();
    }

    @Override
    public int getOriginBitmapWidth() {
        return mOriginBitmapWidth;
    }

    @Override
    public int getOriginBitmapHeight() {
        return mOriginBitmapHeight;
    }

    @Override
    public int getProcessWidth() {
        return mProcessedWidth;
    }

    @Override
    public int getProcessHeight() {
        return mProcessedHeight;
    }

    @Override
    public int getOrientation() {
        return mDualPhotoMetaData.orientation;
    }

    @Override
    public int getDepthDataOrientation() {
        return ImageUtils.getPhotoOrientationByDegree(mDualPhotoMetaData.getDepthDataDegree());
    }

    @Override
    public int getISO() {
        return mDualPhotoMetaData.mISO;
    }

    @Override
    public boolean isMiMovie() {
        return mDualPhotoMetaData.mIsMiMovie;
    }


    @Override
    public int getDegree() {
        return mDualPhotoMetaData.mDegree;
    }

    @Override
    public int getDepthDataDegree() {
        return mDualPhotoMetaData.getDepthDataDegree();
    }

    @Override
    public int getFocusX() {
        return mDualPhotoMetaData.focusX;
    }

    @Override
    public int getFocusY() {
        return mDualPhotoMetaData.focusY;
    }

    @Override
    public int getBlurLevel() {
        return mDualPhotoMetaData.blurLevelInt;
    }

    @Override
    public int getBokehMappingVersion() {
        Log.d(TAG , "mBokehMappingVersion is " + mDualPhotoMetaData.mBokehMappingVersion);
        return mDualPhotoMetaData.mBokehMappingVersion;
    }

    @Override
    public float getBlurLevelFloat(){
        return mDualPhotoMetaData.blurLevel;
    }

    @Override
    public int getShineLevel() {
        return mDualPhotoMetaData.shineLevel;
    }

    @Override
    public int getShineThreshold() {
        return mDualPhotoMetaData.shineThreshold;
    }

    @Override
    public int getFilterId() {
        return mDualPhotoMetaData.filterId;
    }

    @Override
    public boolean isMirror() {
        return mDualPhotoMetaData.mirror;
    }

    @Override
    public int getRelightingIndex() {
        return mDualPhotoMetaData.relightingIndex;
    }

    @Override
    public int getRelightType() {
        return mDualPhotoMetaData.mRelightType;
    }

    @Override
    public int getDepthWidth() {
        return mDualPhotoMetaData.depthWidth;
    }

    @Override
    public int getDepthHeight() {
        return mDualPhotoMetaData.depthHeight;
    }

    @Override
    public WaterMarkManager getWaterMarkManager() {
        return mDualPhotoMetaData.waterMarkManager;
    }

    @Override
    public MeituDataManager getMeituDataManager() {
        return mDualPhotoMetaData.mMeituDataManager;
    }

    @Override
    public String getPortraitType() {
        return mDualPhotoMetaData.portraitType;
    }

    @Override
    public List<ExifTag> getExifTags() {
        return mDualPhotoMetaData.mExifTags;
    }

    @Override
    public Bitmap getProcessOriginBitmap() {
        return mProcessOriginBitmap;
    }

    @Override
    public byte[] getDepthData() {
        return mDepth;
    }

    @Override
    public String getSourcePath() {
        return mSource;
    }

    @Override
    public int getAfCode() {
        return mDualPhotoMetaData.mAfCode;
    }

    /**
     * Re-reads the file as a stream and cuts the image out with mDataSeparation, so it needs a
     * finished, successful extraction first. Errors are printed and null is returned when the file
     * cannot be opened.
     */
    @Override
    public Bitmap decodeOriginBitmap(BitmapFactory.Options options){
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = new FileInputStream(mSource);
            bitmap = DualPhotoFormatUtils.decodeOriginBitmap(in, mDataSeparation, options);
            // Unlike the task, this always rotates; for example mDegree 90 and depth degree 270
            // give positiveModule(-180, 360) = 180.
            int degree = MathUtils.positiveModule(mDualPhotoMetaData.mDegree - mDualPhotoMetaData.getDepthDataDegree(), 360);
            bitmap = ImageUtils.generateBitmapWithDegree(bitmap, degree);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }  catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.close(TAG, in);
        }
        return bitmap;
    }

    @Override
    public int getTOF() {
        return mDualPhotoMetaData.mTOF;
    }

    @Override
    public int getProfile() {
        return mDualPhotoMetaData.getProfile();
    }


    /**
     * Returns false on every early exit; true only once the working bitmap and its sizes are set.
     */
    private class ExtractPhotoTask extends AsyncTask<Void, Bitmap, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Bitmap bitmap;
            boolean extractSuccess = false;
            InputStream in = null;
            try {
                in = new FileInputStream(mSource);
                // Each pass opens a fresh stream because each consumes the one it is given.
                mDualPhotoMetaData.extractImageExifData(in);
                IOUtils.close(TAG, in);

                // A zero EXIF width triggers a second pass over the file to fill in the size.
                if (mDualPhotoMetaData.getExifWidth() == 0) {
                    in = new FileInputStream(mSource);
                    mDualPhotoMetaData.extractWithHeight(in);
                    IOUtils.close(TAG, in);
                }

                in = new FileInputStream(mSource);
                mDualPhotoMetaData.extractImageXmpData(in);
                IOUtils.close(TAG, in);

                in = new FileInputStream(mSource);
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 decodes a quarter of each side, so a 4000x3000 photo gives
                // roughly a 1000x750 preview.
                options.inSampleSize = 4;

                bitmap = BitmapFactory.decodeStream(in, null, options);
                if (bitmap == null) {
                    Log.d(TAG, "decode display bitmap failed");
                    return extractSuccess;
                }
                bitmap = ImageUtils.generateBitmapWithOrientation(bitmap, mDualPhotoMetaData.orientation);
                Log.d(TAG, String.format("display image width:%d,height:%d", bitmap.getWidth(), bitmap.getHeight()));
                // The preview reaches the listener before the heavy work, so a listener can get a
                // preview and then onExtraPhotoDone(false).
                publishProgress(bitmap);
                IOUtils.close(TAG, in);

                // The whole file is held in memory; the offsets, depth data and full image are all
                // taken from this one array.
                byte[] data = IOUtils.getFileBytes(TAG, new File(mSource));
                if (data == null || data.length <= 0) {
                    return extractSuccess;
                }
                mDualPhotoMetaData.extractDataFromOriginFile(data);

                mDataSeparation = DualPhotoFormatUtils.getDataSeparation(data, mDualPhotoMetaData);

                // Rejects a missing or malformed split, for example [0, 500] or [800, 800], before
                // any slicing by these offsets.
                if (mDataSeparation == null || mDataSeparation.length != 2 || mDataSeparation[0] <= 0 || mDataSeparation[1] <= mDataSeparation[0]) {
                    Log.d(TAG, "mDataSeparation :" + Arrays.toString(mDataSeparation));
                    return extractSuccess;
                }

                mDepth = DualPhotoFormatUtils.getDeepData(data, mDataSeparation);
                bitmap = DualPhotoFormatUtils.decodeOriginBitmap(data, mDataSeparation, null);

                if (bitmap == null) {
                    Log.d(TAG, "decodeOriginBitmap failed");
                    return extractSuccess;
                }

                // rotate the origin image to line up with the depth data
                if (mDualPhotoMetaData.getDepthDataDegree() != mDualPhotoMetaData.orientation) {
                    // Example: mDegree 270 and depth degree 90 give a 180-degree turn so the image
                    // lines up with the depth data.
                    int degree = MathUtils.positiveModule(mDualPhotoMetaData.mDegree - mDualPhotoMetaData.getDepthDataDegree(), 360);
                    bitmap = ImageUtils.generateBitmapWithDegree(bitmap, degree);
                }

                // Origin sizes are taken after rotation and before scaling, so they match the
                // depth data's frame.
                mOriginBitmapWidth = bitmap.getWidth();
                mOriginBitmapHeight = bitmap.getHeight();

                // The working bitmap the refocus code processes; its sizes become the process
                // width and height.
                mProcessOriginBitmap = ImageUtils.getScaleBitmapByMaxSize(bitmap, MAX_PROCESS_SIZE);

                mProcessedWidth = mProcessOriginBitmap.getWidth();
                mProcessedHeight = mProcessOriginBitmap.getHeight();
                extractSuccess = true;
                Log.d(TAG, String.format("photo info[origin width:%d,height:%d,process width:%d,process height:%d]",
                        getOriginBitmapWidth(), getOriginBitmapHeight(), mProcessedWidth, mProcessedHeight));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Closes the preview stream, or whichever stream was open when an early return or
                // exception left the try.
                IOUtils.close(TAG, in);
            }

            return extractSuccess;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            // The listener is read when the callback runs on the main thread, so one set after the
            // task starts can still receive it.
            if (mExtraPhotoListener != null) {
                mExtraPhotoListener.onDisplayBitmapDecode(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mExtraPhotoListener != null) {
                mExtraPhotoListener.onExtraPhotoDone(result);
            }
        }
    }

    /**
     * Drops the large buffers only: after this getProcessOriginBitmap and getDepthData return
     * null, while metadata and sizes stay readable.
     */
    public void releaseInitData(){
        mProcessOriginBitmap = null;
        mDepth = null;
    }

    /**
     * Set this before extractPhotoParamsAsync to be sure of receiving both callbacks.
     */
    public void setExtraPhotoListener(ExtraPhotoListener extraPhotoListener){
        mExtraPhotoListener = extraPhotoListener;
    }
}
