/*
 * Decodes a video from a Storage source on a dedicated handler thread, keeps each decoded frame in
 * memory as a cropped YUV copy, and passes decode events on to registered VideoDecodeReceivers.
 * startDecode opens the file and builds the async decoder on the decode thread's handler. It then
 * tells receivers the expected frame size and count and starts decoding. For each output buffer,
 * DecodeListener appends a frame to mFrames, notifies receivers with its index, and moves every
 * presentation-time mapping toward its nearest frame. Receivers and mappings only see events and
 * frames that come after they are added, and onDecodeEnd is sent only when decoding stops
 * successfully.
 */
package com.miui.extraphoto.motionphoto.manager;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.LongSparseArray;

import com.miui.extraphoto.common.storage.Storage;
import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.ImageUtils;
import com.miui.extraphoto.motionphoto.VideoDecodeReceiver;
import com.miui.extraphoto.motionphoto.VideoFrameProvider;
import com.miui.extraphoto.motionphoto.codec.MediaDecoderAsync;
import com.miui.extraphoto.motionphoto.codec.MediaParamsHolder;
import com.miui.extraphoto.motionphoto.codec.YUVData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoFrameManager implements VideoFrameProvider {
    private MediaDecoderAsync mMediaDecoderAsync;
    /**
     * Holds YUVData in decode order; each frame's index field equals its position here.
     */
    private List mFrames = new ArrayList();
    private DecodeListener mDecodeListener = new DecodeListener();
    private Storage mSource;
    private List<VideoDecodeReceiver> mListeners = new ArrayList();
    private MediaParamsHolder mMediaParamsHolder;
    private DecodeThread mDecodeThread;
    /**
     * Keyed by the requested presentation time in microseconds, each value tracking the closest
     * decoded frame.
     */
    private LongSparseArray mPresentationTimeMapping = new LongSparseArray();

    public void setSource(Storage source) {
        mSource = source;
    }

    public void addPresentationTimeMapping(long presentationTimeUs) {
        PresentationTimeMapping mapping = new PresentationTimeMapping(presentationTimeUs);
        mPresentationTimeMapping.put(presentationTimeUs, mapping);
    }

    public void startDecode(int desireWidth, int desireHeight) {
        if (mSource != null) {
            ParcelFileDescriptor pfd = null;
            try {
                mDecodeThread = new DecodeThread("decode_thread");
                pfd = mSource.getParcelFileDescriptor("r");
                if (pfd == null) {
                    // The thread was already started in its constructor, so it is quit here rather
                    // than left running when the file cannot be opened.
                    mDecodeThread.quitSafely();
                    return;
                }
                mMediaDecoderAsync = new MediaDecoderAsync(mDecodeThread.mHandler);
                mMediaDecoderAsync.setDataSource(pfd.getFileDescriptor(), desireWidth, desireHeight);
                mMediaParamsHolder = mMediaDecoderAsync.getMediaParamsHolder();
                mMediaDecoderAsync.setListener(mDecodeListener);
                notifyStartDecode();
                mMediaDecoderAsync.start();
            } catch (Exception e) {
                e.printStackTrace();
                if (mDecodeThread != null) {
                    mDecodeThread.quitSafely();
                }
            } finally {
                // The descriptor is closed on every path once setup has returned or failed.
                IOUtils.close("VideoFrameManager", pfd);
            }
        }
    }

    @Override
    public long getDuration() {
        // Valid only after startDecode has set up the decoder and its params holder.
        return mMediaParamsHolder.videoDuration;
    }

    @Override
    public YUVData getDataByProgress(float progress) {
        if (progress < 0 || progress > 1) {
            return null;
        }
        int length = mFrames.size();
        if (length == 0) {
            return null;
        }
        // Maps progress linearly onto frame positions: with 5 frames, 0.6 gives round(4 * 0.6) =
        // round(2.4) = 2.
        int index = Math.round((length - 1) * progress);

        return (YUVData) mFrames.get(index);
    }

    @Override
    public YUVData getDataByIndex(int index) {
        if (mFrames != null && index >= 0 && index < mFrames.size()) {
            return (YUVData) mFrames.get(index);
        }
        return null;
    }

    @Override
    public int getIndexByPresentationTimeUs(long presentationTimeUs) {
        PresentationTimeMapping mapping = (PresentationTimeMapping) mPresentationTimeMapping.get(presentationTimeUs);
        // A time never registered yields 0, the same as a mapping to the first frame.
        return mapping != null ? mapping.index : 0;
    }

    @Override
    public float getProgressByIndex(int index) {
        // Inverse of getDataByProgress: with 5 frames, index 2 gives 2 / 4 = 0.5.
        return ((float) index) / (mFrames.size() - 1);
    }

    public void addVideoDecodeReceiver(VideoDecodeReceiver receiver) {
        mListeners.add(receiver);
    }

    private void notifyStartDecode() {
        FrameSize frameSize = new FrameSize();
        frameSize.frameWidth = constrainFrameDimension(mMediaParamsHolder.videoWidth);
        frameSize.frameHeight = constrainFrameDimension(mMediaParamsHolder.videoHeight);
        frameSize.frameDegree = mMediaParamsHolder.videoDegree;
        // Duration in microseconds times frames per second, scaled to seconds, for example
        // 3,000,000 at 30 fps gives 90; the cast truncates any fraction.
        frameSize.frameCount = (int) (mMediaParamsHolder.videoDuration * mMediaParamsHolder.videoFrameRate / 1000000);
        for (VideoDecodeReceiver receiver : mListeners) {
            if (receiver != null) {
                receiver.onStartDecode(frameSize);
            }
        }
    }

    private void notifyFrameDecode() {
        for (VideoDecodeReceiver receiver : mListeners) {
            if (receiver != null) {
                // Called right after a frame is appended, so the last position is that new frame.
                int last = mFrames.size() - 1;
                receiver.onFrameDecode(last, (YUVData) mFrames.get(last));
            }
        }
    }

    private void notifyDecodeEnd() {
        for (VideoDecodeReceiver receiver : mListeners) {
            if (receiver != null) {
                receiver.onDecodeEnd();
            }
        }
    }

    private int constrainFrameDimension(int input) {
        // Rounds down to a multiple of 8, so 1080 stays 1080 and 1366 becomes 1360.
        return input - (input % 8);
    }

    public void release() {
        if (mMediaDecoderAsync != null) {
            try {
                // Any IllegalStateException from removing the callback is logged, and teardown
                // continues.
                mMediaDecoderAsync.removeCallback();
            } catch (IllegalStateException e) {
                Log.d("VideoFrameManager", "VideoFrameManager remove callback exception", e);
            }
            mMediaDecoderAsync.setListener(null);
            mMediaDecoderAsync.release();
            mDecodeListener = null;
            if (mDecodeThread != null) {
                mDecodeThread.quitSafely();
            }
        }
        mFrames.clear();
        mListeners.clear();
    }

    public static class FrameSize {
        public int frameWidth;
        public int frameHeight;
        public int frameCount;
        public int frameDegree;
    }

    /**
     * Starts itself in the constructor so mHandler has a looper at once; the decoder's callbacks
     * are delivered on this thread.
     */
    private static class DecodeThread extends HandlerThread {
        Handler mHandler;

        DecodeThread(String name) {
            super(name);
            start();
            mHandler = new Handler(getLooper());
        }
    }

    private class DecodeListener implements MediaDecoderAsync.DecodeUpdateListener {
        private byte[] mFrameBuffer;
        private byte[] mDecodeBuffer;
        private int mBufferWidth;
        private int mBufferHeight;
        private Rect mCropRect = new Rect();

        @Override
        public void onFrameDecodeBegin(int index, long presentationTimeUs) {

        }

        @Override
        public void onDecodeBuffer(MediaCodec mediaCodec, int bufferId, MediaCodec.BufferInfo info) {
            Image image = mediaCodec.getOutputImage(bufferId);
            if (image != null) {
                initDecodeBuffer();
                Rect originRect = image.getCropRect();
                // The crop keeps the codec's top-left origin but rounds width and height down to
                // multiples of 8, matching the sizes announced in notifyStartDecode.
                mCropRect.set(originRect.left, originRect.top, originRect.left + constrainFrameDimension(originRect.width()),
                        originRect.top + constrainFrameDimension(originRect.height()));

                // Both buffers are allocated on the first frame only and reused for every later
                // frame.
                initFrameBuffer(mCropRect);
                Image.Plane[] planes = image.getPlanes();
                ByteBuffer yBuffer = planes[0].getBuffer();
                yBuffer.position(0);
                // Holds the Y plane's byte count, which is also the offset where chroma starts in
                // mDecodeBuffer.
                int oldPosition = yBuffer.capacity();
                yBuffer.get(mDecodeBuffer, 0, oldPosition);

                Image.Plane uPlane = planes[1];
                Image.Plane vPlane = planes[2];
                if (uPlane.getPixelStride() == 1) {
                    // Planar chroma: interleave U and V after the Y plane
                    ByteBuffer uBuffer = uPlane.getBuffer();
                    ByteBuffer vBuffer = vPlane.getBuffer();
                    uBuffer.position(0);
                    vBuffer.position(0);
                    // Writes one U and one V byte per step, so U bytes u0 u1 and V bytes v0 v1
                    // become u0 v0 u1 v1.
                    for (int i = 0; i < uBuffer.capacity(); i++) {
                        mDecodeBuffer[oldPosition + i * 2] = uBuffer.get(i);
                        mDecodeBuffer[oldPosition + i * 2 + 1] = vBuffer.get(i);
                    }
                } else {
                    // With a pixel stride above 1 the output is semi-planar, and the U plane's
                    // buffer already alternates U and V, so one bulk copy yields the interleaved
                    // chroma.
                    ByteBuffer uBuffer = uPlane.getBuffer();
                    uBuffer.position(0);
                    uBuffer.get(mDecodeBuffer, oldPosition, uBuffer.capacity());
                }
                // Closed once every plane has been copied; the plane buffers are not read after
                // this.
                image.close();

                Log.d("VideoFrameManager", String.format("crop rect %s,buffer size %dx%d", mCropRect.toString(), mBufferWidth, mBufferHeight));
                // mDecodeBuffer is laid out at stride by slice height, and only the crop rectangle
                // is copied into mFrameBuffer.
                ImageUtils.cropYuvByRect(mDecodeBuffer, mFrameBuffer, mBufferWidth, mBufferHeight, mCropRect);

                YUVData data = new YUVData(mCropRect.width(), mCropRect.height());
                data.set(mFrameBuffer, true);
                data.presentationTimeUs = info.presentationTimeUs;
                // Set from the list size before the add, so the index is the position the frame
                // takes in mFrames.
                data.index = mFrames.size();
                data.degree = mMediaParamsHolder.videoDegree;
                mFrames.add(data);
                notifyFrameDecode();

                // Every registered mapping sees every frame, so each ends up on the frame whose
                // time is nearest its target.
                for (int i = 0; i < mPresentationTimeMapping.size(); i++) {
                    PresentationTimeMapping mapping = (PresentationTimeMapping) mPresentationTimeMapping.get(mPresentationTimeMapping.keyAt(i));
                    mapping.updateItem(data.presentationTimeUs, data.index);
                }
            }
        }

        @Override
        public void onDecodeStop(boolean isOK) {
            mMediaDecoderAsync.release();
            mMediaDecoderAsync.setListener(null);
            // A failed stop frees the decoder and thread but sends receivers no end notification.
            if (isOK) {
                notifyDecodeEnd();
            }
            mFrameBuffer = null;
            mDecodeBuffer = null;
            mDecodeThread.quitSafely();
        }

        @Override
        public void onError() {

        }

        private void initDecodeBuffer() {
            if (mDecodeBuffer == null) {
                // Sized for 4:2:0 data at stride by slice height, for example 1920 by 1088 gives
                // 1920 * 1088 * 3 / 2 = 3,133,440 bytes. onOutputFormatChange must have set both
                // dimensions first.
                mDecodeBuffer = new byte[mBufferWidth * mBufferHeight * 3 / 2];
            }
        }

        private void initFrameBuffer(Rect cropRect) {
            if (mFrameBuffer == null) {
                mFrameBuffer = new byte[cropRect.width() * cropRect.height() * 3 / 2];
            }
        }

        @Override
        public void onOutputFormatChange(MediaFormat format) {
            mMediaParamsHolder.setFormat(format);
            for (VideoDecodeReceiver receiver : mListeners) {
                if (receiver != null) {
                    receiver.onFormatChanged(format);
                }
            }
            // These only affect the first allocation of mDecodeBuffer, since it is not resized
            // once it exists.
            mBufferWidth = mMediaParamsHolder.stride;
            mBufferHeight = mMediaParamsHolder.slice_height;
        }
    }

    /**
     * Tracks the decoded frame nearest a target time. Because the test is strictly less, a tie
     * keeps the earlier frame: for target 1000, frames at 900 (index 0) and 1100 (index 1) leave
     * index 0, and a later frame at 1050 (index 2) moves it to 2.
     */
    public static class PresentationTimeMapping {
        public final long presentationTimeUs;
        public int index = 0;
        /**
         * Starts at Long.MAX_VALUE so the first frame seen is always taken.
         */
        private long mDifference = Long.MAX_VALUE;

        public PresentationTimeMapping(long presentationTimeUs) {
            this.presentationTimeUs = presentationTimeUs;
        }

        public void updateItem(long presentationTimeUs, int index) {
            long currentDifference = Math.abs(presentationTimeUs - this.presentationTimeUs);
            if (currentDifference < mDifference) {
                this.index = index;
                this.mDifference = currentDifference;
            }
        }
    }
}
