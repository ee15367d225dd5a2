/*
 * Decodes the first video track of a file region with MediaCodec in asynchronous mode, feeding
 * compressed samples from a MediaExtractor and passing each decoded output buffer to a listener.
 * setDataSource opens the extractor, records the track's size, rotation, duration and frame rate,
 * and configures a decoder whose callbacks run on the given Handler. Any failure during that setup
 * is stored and thrown later by start. The callback reads and advances the extractor, counts input
 * samples, and reports begin, buffer, end-of-stream, format-change and error events to the
 * listener, while release stops the codec and frees it and the extractor.
 */
package com.miui.extraphoto.motionphoto.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.util.Log;

import com.miui.extraphoto.motionphoto.manager.MotionPhotoColoSpaceManager;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaDecoderAsync {
    /**
     * Stays null when setDataSource fails or when no track's MIME type starts with "video/".
     */
    private MediaCodec mDecoder;
    private final MediaExtractor mMediaExtractor;
    private DecodeUpdateListener mListener;

    /**
     * Number of advance calls made after each queued sample: at 1 every sample is fed, at 2
     * samples 0, 2, 4 and so on would be queued and the rest skipped.
     */
    private int mSkipFrameTimes = 1;
    /**
     * Incremented before onFrameDecodeBegin, so the first reported index is 1; the end-of-stream
     * read is counted too.
     */
    private int mDecodeFrameIndex = 0;
    private Handler mHandler;

    private final MediaParamsHolder mMediaParamsHolder;
    /**
     * Kept so that start can surface a setup failure that setDataSource swallowed.
     */
    private Exception mInitException;

    public MediaDecoderAsync(Handler handler) {
        mHandler = handler;
        mMediaParamsHolder = new MediaParamsHolder();
        mMediaExtractor = new MediaExtractor();
    }

    public void setDataSource(FileDescriptor fileDescriptor, long offset, long length) {
        try {
            mMediaExtractor.setDataSource(fileDescriptor, offset, length);
            decodeInit();
        } catch (Exception e) {
           // Not rethrown here; callers learn of a bad source only when start runs.
           mInitException = e;
        }
    }

    private void decodeInit() throws IOException {
        for (int index = 0; index < mMediaExtractor.getTrackCount(); index++) {
            MediaFormat tempFormat = mMediaExtractor.getTrackFormat(index);
            // Runs for every track visited up to and including the selected video track, so the
            // last value written is that track's color standard, or -1 when the key is absent.
            MotionPhotoColoSpaceManager.INSTANCE.setVideoColorStandard(
                    tempFormat.getInteger(MediaFormat.KEY_COLOR_STANDARD, -1));
            String mime = tempFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mMediaParamsHolder.videoWidth = tempFormat.getInteger(MediaFormat.KEY_WIDTH);
                mMediaParamsHolder.videoHeight = tempFormat.getInteger(MediaFormat.KEY_HEIGHT);
                // Read through the tolerant helper so a missing rotation key yields 0 instead of
                // an exception.
                mMediaParamsHolder.videoDegree = getInteger(tempFormat, "rotation-degrees", 0);
                mMediaParamsHolder.videoDuration = tempFormat.getLong(MediaFormat.KEY_DURATION);
                mMediaParamsHolder.videoFrameRate = tempFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                mMediaExtractor.selectTrack(index);
                mDecoder = MediaCodec.createDecoderByType(mime);
                // MediaCodec needs the callback set before configure to run in asynchronous mode;
                // callbacks arrive on the Handler's looper.
                mDecoder.setCallback(new CustomCallback(), mHandler);
                // A null surface makes the decoder deliver output as ByteBuffers, which the
                // listener reads in onDecodeBuffer.
                mDecoder.configure(tempFormat, null, null,0);
                // Only the first video track is selected and configured.
                break;
            }
        }
    }

    /**
     * Returns defaultValue when the key is missing or cannot be read as an int, logging the key
     * name.
     */
    private static int getInteger(MediaFormat format, String name, int defaultValue) {
        try {
            return format.getInteger(name);
        } catch (Exception e) {
            Log.d("MediaDecoderAsync", String.format("parse int from %s error", name));
        }
        return defaultValue;
    }

    private class CustomCallback extends MediaCodec.Callback {
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            try {
                ByteBuffer buffer = codec.getInputBuffer(index);
                // readSampleData returns a negative size once the extractor has no more samples,
                // which leads to the end-of-stream branch below.
                int simpleSize = mMediaExtractor.readSampleData(buffer, 0);
                long presentationTimeUs = mMediaExtractor.getSampleTime();
                mDecodeFrameIndex++;
                Log.d("MediaDecoderAsync", String.format("input  decode index : %d time : %d simple size : %d", mDecodeFrameIndex, presentationTimeUs,simpleSize));
                final DecodeUpdateListener decodeUpdateListener;
                if ((decodeUpdateListener = mListener) != null) {
                    decodeUpdateListener.onFrameDecodeBegin(mDecodeFrameIndex, presentationTimeUs);
                }
                if (simpleSize < 0) {
                    // An empty buffer flagged end-of-stream makes the codec drain and later emit
                    // an output buffer carrying the same flag.
                    codec.queueInputBuffer(index, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    codec.queueInputBuffer(index, 0, simpleSize, presentationTimeUs, 0);
                    for(int skipIndex = 0; skipIndex < mSkipFrameTimes; skipIndex++) {
                        mMediaExtractor.advance();
                    }
                }
            } catch (Exception e) {
                Log.d("MediaDecoderAsync", "onInputBufferAvailable exception", e);
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            try {
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (mListener != null) {
                        mListener.onDecodeStop(true);
                        Log.d("MediaDecoderAsync","OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                    }
                } else {
                    // The listener must finish with the buffer inside onDecodeBuffer, because it
                    // is handed back to the codec right after; render is false since no surface is
                    // attached.
                    if (mListener != null) {
                        mListener.onDecodeBuffer(codec, index, info);
                        Log.d("MediaDecoderAsync", String.format("output decode presentation time : %d", info.presentationTimeUs));
                        codec.releaseOutputBuffer(index, false);
                    }
                }
            }catch (Exception ex) {
                Log.d("MediaDecoderAsync", "onOutputBufferAvailable exception", ex);
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            Log.d("MediaDecoderAsync", "onError", e);
            if (mListener != null) {
                mListener.onError();
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            Log.d("MediaDecoderAsync", String.format("onOutputFormatChanged : %s", format));
            if (mListener != null) {
                mListener.onOutputFormatChange(format);
            }
        }
    }

    public void setListener(DecodeUpdateListener listener) {
        mListener = listener;
    }

    public void start() {
        try {
            // A checked setup exception such as IOException leaves through rethrow unchanged and
            // undeclared.
            if (mInitException != null) {
                throw mInitException;
            }
            mDecoder.start();
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    public void release() {
        // The codec is stopped before release and then nulled, so a second call skips it.
        if (mDecoder != null) {
            mDecoder.stop();
            mDecoder.release();
            mDecoder = null;
        }
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
        }
    }

    public void removeCallback() {
        if (mDecoder != null) {
            // Clearing the callback stops further events from reaching CustomCallback and the
            // listener.
            mDecoder.setCallback(null);
        }
    }

    public MediaParamsHolder getMediaParamsHolder() {
        return mMediaParamsHolder;
    }

    // Rethrows the given exception unchanged, without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception propagates as is; the
        // return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }

    /**
     * Every callback here is invoked from the decoder callback running on the constructor's
     * Handler.
     */
    public interface DecodeUpdateListener {
        void onOutputFormatChange(MediaFormat format);

        void onDecodeBuffer(MediaCodec codec, int index, MediaCodec.BufferInfo info);

        void onDecodeStop(boolean end);

        void onFrameDecodeBegin(int decodeFrameIndex, long presentationTime);

        void onError();
    }
}
