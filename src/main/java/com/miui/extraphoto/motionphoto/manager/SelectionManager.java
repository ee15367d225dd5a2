/*
 * Runs decoded video frames through a native selection model on its own handler thread, then
 * reports a suggested pair of frame indices to a listener on the thread that built the manager.
 * The decode callbacks must come in order. onStartDecode creates the worker and queues model
 * setup, each onFrameDecode queues one frame, and onDecodeEnd queues the final scoring. After that
 * the worker's looper quits and its native handle is freed. The result passes through an inner
 * listener that reposts it through a Handler, and it is dropped if release has cleared the outer
 * listener by then.
 */
package com.miui.extraphoto.motionphoto.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.miui.extraphoto.motionphoto.PhotoInfoProvider;
import com.miui.extraphoto.motionphoto.SelectionProvider;
import com.miui.extraphoto.motionphoto.VideoDecodeReceiver;
import com.miui.extraphoto.motionphoto.codec.YUVData;

import java.io.File;
import java.util.Arrays;

public class SelectionManager implements SelectionProvider, VideoDecodeReceiver {
    private final String mModelPath;
    /**
     * A Handler built with no Looper binds to the constructing thread's looper, so that thread
     * must have one; suggestions are delivered there.
     */
    private Handler mHandler = new Handler();
    private SelectionThread mSelectionThread;
    private SelectionListener mSelectionListener;
    private PhotoInfoProvider mPhotoInfoProvider;

    public SelectionManager(Context context, PhotoInfoProvider photoInfoProvider) {
        // initSelection creates this path as a directory (mkdirs) if it is absent, before the
        // model is loaded from it.
        mModelPath = new File(context.getFilesDir(), "selection_model").getAbsolutePath();
        mPhotoInfoProvider = photoInfoProvider;
    }

    /**
     * Clearing the listener first makes any result still posted or in flight be dropped. quit()
     * discards queued messages, so a pending DECODE_END may never run, but the worker's run()
     * still frees the native handle afterwards.
     */
    public void release() {
        setSelectionListener(null);
        if (mSelectionThread != null) {
            mSelectionThread.quit();
        }
        mPhotoInfoProvider = null;
    }

    @Override
    public void onFormatChanged(MediaFormat format) {
    }

    @Override
    public void onStartDecode(VideoFrameManager.FrameSize frameSize) {
        Log.d("SelectionManager", "onStartDecode");
        // A fresh worker is made per decode, so onFrameDecode and onDecodeEnd must only follow
        // this call, or mSelectionThread is null.
        mSelectionThread = new SelectionThread(mModelPath, mPhotoInfoProvider);
        mSelectionThread.mSelectionListener = mCustomSelectionListener;
        mSelectionThread.sendInitMsg();
    }

    @Override
    public void onFrameDecode(int index, YUVData data) {
        // The index argument is not forwarded; the worker reads the frame's own index from the
        // YUVData.
        mSelectionThread.sendYuvData(data);
    }

    @Override
    public void onDecodeEnd() {
        mSelectionThread.sendDecodeEnd();
    }

    @Override
    public void setSelectionListener(SelectionListener listener) {
        mSelectionListener = listener;
    }

    /**
     * Called on the worker thread; it hops to mHandler's thread so the outer listener is always
     * invoked there.
     */
    private SelectionListener mCustomSelectionListener = new SelectionListener() {
        @Override
        public void onSelectionSuggest(final int firstIndex, final int secondIndex, final boolean suggest) {
            if (mSelectionListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because release may clear the listener between the post
                        // and this run.
                        if (mSelectionListener != null) {
                            mSelectionListener.onSelectionSuggest(firstIndex, secondIndex, suggest);
                        }
                    }
                });
            }
        }
    };

    /**
     * Maps a rotation in degrees to the code passed to the native model, for example 270 gives 3.
     * Any value other than 90, 180 or 270, including 0, gives 0.
     */
    private static int getOrientationByDegree(int degree) {
        int orientation = 0;
        switch (degree) {
            case 90:
                orientation = 1;
                break;
            case 180:
                orientation = 2;
                break;
            case 270:
                orientation = 3;
                break;
        }
        return orientation;
    }

    /**
     * Serialises all native selection calls onto one looper thread, so the handle is created, fed
     * and released on the same thread in message order.
     */
    private static class SelectionThread extends HandlerThread implements Handler.Callback {
        private static final int INIT_SELECTION = 100;
        private static final int PROCESS_YUV = 101;
        private static final int DECODE_END = 102;
        private final String mModelPath;
        private Handler mHandler;
        /**
         * Native selection handle; 0 means none is held, and both run() and onDecodeEnd reset it
         * to 0 after releasing it.
         */
        private long mHandle;
        private SelectionListener mSelectionListener;
        /**
         * -1 means not yet known; it is set from the first frame's degree and kept for all later
         * frames.
         */
        private int mOrientation = -1;
        private byte[] mBuffer;
        private float[] mFraction;
        private int mFirstIndex = 0;
        private int mSecondIndex = 0;
        private PhotoInfoProvider mPhotoInfoProvider;

        SelectionThread(String modelPath, PhotoInfoProvider photoInfoProvider) {
            super("selection_thread");
            mModelPath = modelPath;
            // start() must come before getLooper(), which waits until the new thread has created
            // its looper.
            start();
            mHandler = new Handler(getLooper(), this);
            mPhotoInfoProvider = photoInfoProvider;
        }

        @Override
        public void run() {
            // super.run() returns only after the looper quits, so this cleanup runs on the worker
            // both after a normal DECODE_END and after release().
            super.run();
            if (mHandle != 0) {
                MotionPhotoJni.releaseSelectionHandle(mHandle);
                mHandle = 0;
            }
            mBuffer = null;
            mPhotoInfoProvider = null;
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case INIT_SELECTION:
                    initSelection();
                    break;
                case PROCESS_YUV:
                    processYuv((YUVData) msg.obj);
                    break;
                case DECODE_END:
                    onDecodeEnd();
                    // Quitting right after the final scoring ends the thread, which then falls
                    // through to the cleanup in run().
                    getLooper().quit();
                    break;
            }
            return true;
        }

        void initSelection() {
            makeSurePathExists(mModelPath);
            mHandle = MotionPhotoJni.initSelectionHandle();
            MotionPhotoJni.initSelectionModel(mHandle, mModelPath);
        }

        void processYuv(YUVData data) {
            if (data == null) {
                return;
            }

            // The first frame's array becomes the shared buffer, and each later frame is handed
            // that same array through configYuvData, so one array serves every frame.
            if (mBuffer == null) {
                mBuffer = data.getYuvData();
            } else {
                data.configYuvData(mBuffer);
            }
            if (mOrientation == -1) {
                mOrientation = SelectionManager.getOrientationByDegree(data.degree);
            }
            Log.d("SelectionManager", "result:" + MotionPhotoJni.processYuvFrameSelection(mHandle, mBuffer, data.width, data.height, mOrientation, data.index));
        }

        void onDecodeEnd() {
            mFraction = MotionPhotoJni.postProcessSelection(mHandle);
            Bitmap image = mPhotoInfoProvider.getDisplayImage();

            // The display bitmap is compared against the model's state before the handle is
            // released just below.
            boolean suggest = MotionPhotoJni.isSuggest(mHandle, image, image.getWidth(), image.getHeight(), 0);

            MotionPhotoJni.releaseSelectionHandle(mHandle);
            // Zeroed so the cleanup in run() does not release the same handle twice.
            mHandle = 0;
            Log.d("SelectionManager", Arrays.toString(mFraction));
            findTargetIndex();
            pri("first index : %d second index : %d suggest : %s", mFirstIndex, mSecondIndex, suggest);
            if (mSelectionListener != null) {
                mSelectionListener.onSelectionSuggest(mFirstIndex, mSecondIndex, suggest);
            }
        }

        void sendInitMsg() {
            mHandler.sendMessage(mHandler.obtainMessage(INIT_SELECTION));
        }

        void sendYuvData(YUVData data) {
            mHandler.sendMessage(mHandler.obtainMessage(PROCESS_YUV, data));
        }

        void sendDecodeEnd() {
            mHandler.sendMessage(mHandler.obtainMessage(DECODE_END));
        }

        private void makeSurePathExists(String path) {
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        /**
         * A single pass over the scores. Example: [0.2, 0.5, 0.4] gives first 1 and second 2. A
         * score pushed out of first place moves to second, so [0.5, 0.3, 0.9] gives first 2 and
         * second 0. An empty array, or one with all scores at or below 0, leaves both indices at 0.
         */
        private void findTargetIndex() {
            float max = 0;
            float second = 0;
            for (int i = 0; i < mFraction.length; i++) {
                if (mFraction[i] > max) {
                    second = max;
                    mSecondIndex = mFirstIndex;
                    max = mFraction[i];
                    mFirstIndex = i;
                } else if (mFraction[i] > second) {
                    second = mFraction[i];
                    mSecondIndex = i;
                }
            }
        }

        private void pri(String format, Object... args) {
            Log.d("SelectionManager", String.format(format, args));
        }
    }

}
