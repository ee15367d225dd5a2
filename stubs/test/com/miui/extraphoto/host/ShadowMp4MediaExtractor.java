/*
 * Host stand-in for the device's media extractor: reads the MP4 at (fd, offset, length), reports
 * its tracks' formats and hands out their samples with their times. For each video track it
 * registers a decoder with Robolectric's MediaCodec: a raw NV12 track's samples are its decoded
 * frames; compressed video can't be decoded here and yields no frames.
 */
package com.miui.extraphoto.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaExtractor.class)
public class ShadowMp4MediaExtractor {
    private byte[] mData;
    private List<Mp4Reader.Track> mTracks = new ArrayList<>();
    private int mSelected = -1;
    private int mSample;

    /** Reads length bytes at offset without moving or closing fd. */
    static byte[] readRange(FileDescriptor fd, long offset, long length) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(length, channel.size() - offset));
        while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) > 0) {
        }
        return buffer.array();
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mData = readRange(fd, offset, length);
        try {
            mTracks = Mp4Reader.read(mData);
        } catch (RuntimeException e) {
            throw new IOException("unreadable MP4", e);
        }
        if (mTracks.isEmpty()) {
            throw new IOException("no tracks in the data source");
        }
        for (Mp4Reader.Track track : mTracks) {
            MediaFormat format = track.format;
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                int frameSize = format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2;
                boolean raw = mime.equals(MediaFormat.MIMETYPE_VIDEO_RAW);
                int inputSize = Math.max(1, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(inputSize, Math.max(frameSize, inputSize),
                        (in, out) -> {
                            if (raw) {
                                out.put(in);
                            }
                        }));
            }
        }
    }

    @Implementation
    protected int getTrackCount() {
        return mTracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(mTracks.get(index).format);
    }

    /**
     * This keeps a single selected track, replacing any earlier one, and restarts it at its first
     * sample. MediaExtractor differs: it can have several tracks selected at once and hands out
     * their samples interleaved.
     */
    @Implementation
    protected void selectTrack(int index) {
        mSelected = index;
        mSample = 0;
    }

    @Implementation
    protected void unselectTrack(int index) {
        if (mSelected == index) {
            mSelected = -1;
        }
    }

    private Mp4Reader.Track current() {
        if (mSelected < 0) {
            return null;
        }
        Mp4Reader.Track track = mTracks.get(mSelected);
        return mSample < track.sizes.length ? track : null;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        Mp4Reader.Track track = current();
        if (track == null) {
            return -1;
        }
        int size = track.sizes[mSample];
        buffer.clear();
        buffer.position(offset);
        buffer.put(mData, (int) track.offsets[mSample], size);
        buffer.limit(offset + size).position(offset);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        Mp4Reader.Track track = current();
        return track == null ? -1 : track.timesUs[mSample];
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return current() == null ? -1 : mSelected;
    }

    @Implementation
    protected long getSampleSize() {
        Mp4Reader.Track track = current();
        return track == null ? -1 : track.sizes[mSample];
    }

    /**
     * Every remaining sample is reported as a sync sample. MediaExtractor differs: for compressed
     * video it flags only key frames as sync.
     */
    @Implementation
    protected int getSampleFlags() {
        return current() == null ? 0 : MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected boolean advance() {
        if (current() == null) {
            return false;
        }
        mSample++;
        return current() != null;
    }

    @Implementation
    protected void release() {
        mData = null;
        mTracks = new ArrayList<>();
        mSelected = -1;
    }
}
