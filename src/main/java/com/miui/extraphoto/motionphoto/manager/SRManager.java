/*
 * Runs a native super-resolution model behind SRProvider, with model setup and preview upscaling
 * on one dedicated handler thread. The constructor fixes a model directory under the app's files
 * directory, starts the thread and queues an init message. That message copies the model assets to
 * the directory, creates the native model and then raises a ready flag that processSR waits on.
 * Preview frames are queued to the thread, and each result is posted back to the constructing
 * thread's looper for the listener. release quits the looper; when the loop ends, the native model
 * is destroyed and the buffers are dropped.
 */
package com.miui.extraphoto.motionphoto.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.miui.extraphoto.motionphoto.SRProvider;
import com.miui.extraphoto.motionphoto.codec.YUVData;

import java.io.File;

public class SRManager implements SRProvider {
    private static final String TAG = "SRManager";
    private static final String SR_MODEL_NAME = "sr_model";
    private String mModelPath;
    private SRThread mSrThread;
    public SRManager(Context context) {
        // The path names a directory, which initSr creates with mkdirs before copying model files
        // into it.
        File modelFile = new File(context.getFilesDir(), SR_MODEL_NAME);
        mModelPath = modelFile.getAbsolutePath();
        mSrThread = new SRThread(mModelPath);
        // Init is queued before any preview message can be sent, so it always runs before the
        // first preview frame is handled.
        mSrThread.sendInit(context.getAssets());
    }

    public void release() {
        mSrThread.quit();
    }

    @Override
    public void previewSR(YUVData src) {
        mSrThread.sendPreviewSR(src);
    }

    @Override
    public void processSR(byte[] src, byte[] dst, int width, int height) {
        // Blocks the caller until initSr has finished; the native call then runs on the caller's
        // thread, not on the SR thread.
        mSrThread.waitUntilInit();
        long timeC = System.currentTimeMillis();
        MotionPhotoJni.processSR(src, dst, width, height, false);

        long timeD = System.currentTimeMillis();
        long coast = timeD - timeC;
        Log.d(TAG, String.format("processSR coast : %d", coast));
    }


    @Override
    public void setPreviewSRListener(PreviewSRListener listener) {
        // The field is read once when a frame finishes and again when the posted runnable runs.
        mSrThread.mPreviewSRListener = listener;
    }

    private static class SRThread extends HandlerThread implements Handler.Callback {
        private static final String THREAD_NAME = "sr_thread";
        private static final int MSG_INIT = 100;
        private static final int MSG_PREVIEW_SR = 101;
        private final Object mInitLock = new Object();
        private final String mModelPath;
        private boolean mReady = false;
        private Handler mHandler;
        /**
         * Created in the SRThread constructor, so it is bound to the looper of the thread that
         * constructs SRManager, and that thread needs a looper.
         */
        private Handler mMainHandler = new Handler();
        private byte[] mPreviewBufferSrc;
        private byte[] mPreviewBufferDst;
        private YUVData mDstYUVData;
        private PreviewSRListener mPreviewSRListener;

        SRThread(String modelPath) {
            super(THREAD_NAME);
            mModelPath = modelPath;
            this.start();
            // getLooper waits until the started thread has prepared its looper, so the handler is
            // never built on a null looper.
            mHandler = new Handler(this.getLooper(), this);
        }

        private void makeSurePathExists(String modelPath) {
            File modelFile = new File(modelPath);
            if (!modelFile.exists()) {
                modelFile.mkdirs();
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    AssetManager am = (AssetManager) msg.obj;
                    initSr(am);
                    break;
                case MSG_PREVIEW_SR:
                    final YUVData yuvData = (YUVData) msg.obj;
                    // Both buffers are sized from the first frame only and then reused, so later
                    // frames are expected to have the same data length.
                    if (mPreviewBufferSrc == null) {
                        mPreviewBufferSrc = new byte[yuvData.getDataLength()];
                    }
                    yuvData.configYuvData(mPreviewBufferSrc);
                    if (mPreviewBufferDst == null) {
                        mPreviewBufferDst = new byte[mPreviewBufferSrc.length];
                    }
                    if (mDstYUVData == null) {
                        mDstYUVData = new YUVData(yuvData.width, yuvData.height);
                    }

                    // The index and the frame result are captured now, so the posted runnable
                    // gets this frame even if later frames are processed before it runs.
                    final int frameIndex = yuvData.index;
                    MotionPhotoJni.previewSR(mPreviewBufferSrc, mPreviewBufferDst, yuvData.width, yuvData.height);
                    mDstYUVData = new YUVData(yuvData.width, yuvData.height);
                    // The copy gives the listener its own bytes, because mPreviewBufferDst is
                    // overwritten by the next frame on this thread.
                    mDstYUVData.set(mPreviewBufferDst.clone());
                    final YUVData dstYUVData = mDstYUVData;
                    if (mPreviewSRListener != null) {
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is re-read at run time, so a listener cleared
                                // after posting gets no callback.
                                PreviewSRListener listener = mPreviewSRListener;
                                YUVData srYUV = dstYUVData;
                                if (listener != null && srYUV != null) {
                                    listener.onPreviewSRFinish(srYUV, frameIndex);
                                }
                            }
                        });
                    }
                    break;
            }
            // Returning true marks every message as handled; any other message code is silently
            // ignored.
            return true;
        }

        void initSr(AssetManager am) {
            long timeA = System.currentTimeMillis();

            // extract sr_model files from assets to file system
            makeSurePathExists(mModelPath);
            ModelAlgorithmUtils.copyAlgorithmModelFile(am, "motion_photo" + File.separator + SR_MODEL_NAME, mModelPath);
            // init the algorithm library
            MotionPhotoJni.createSRModel(mModelPath);

            long timeB = System.currentTimeMillis();
            long coast = timeB - timeA;
            Log.d(TAG, String.format("init coast : %d model path : %s", coast, mModelPath));

            // The flag is set under the same lock that waitUntilInit waits on, so a waiter either
            // sees it already true or is woken here.
            synchronized (mInitLock) {
                mReady = true;
                mInitLock.notify();
            }
        }

        @Override
        public void run() {
            // super.run returns only after quit stops the looper, so the native model is destroyed
            // on the same thread that created it.
            super.run();
            MotionPhotoJni.destroySRModel();

            mPreviewBufferSrc = null;
            mPreviewBufferDst = null;
            mDstYUVData = null;
            mPreviewSRListener = null;
        }

        void sendInit(AssetManager am) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_INIT, am));
        }

        void sendPreviewSR(YUVData yuvData) {
            // A pending preview frame is dropped in favour of the new one, so at most one frame
            // waits while another is being processed.
            mHandler.removeMessages(MSG_PREVIEW_SR);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_PREVIEW_SR, yuvData));
        }

        void waitUntilInit() {
            long time1 = System.currentTimeMillis();
            synchronized (mInitLock) {
                // The loop rechecks the flag after each wakeup, and an interrupt is swallowed, so
                // the caller returns only once init is done.
                while (!mReady) {
                    try {
                        mInitLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            long time2 = System.currentTimeMillis();
            long coast = time2 - time1;
            Log.d(TAG, String.format("waitUntilInit coast : %d", coast));
        }
    }
}
