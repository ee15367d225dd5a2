/*
 * Decodes an MP4 embedded at byte offset 100 of a file through MediaDecoderAsync on its own
 * HandlerThread. The listener copies each output image as NV12 bytes and records its presentation
 * time. A latch released in onDecodeStop lets the test wait for the end of the stream. The decoder
 * is then released and the thread stopped, and the test checks the media parameters, the single
 * format change, the timestamps and each frame's bytes against the synthetic frames.
 */
package com.miui.extraphoto.motionphoto.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.miui.extraphoto.host.MotionPhotoMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaDecoderAsyncTest {
    @Test
    public void decodesTheEmbeddedVideoFrames() throws Exception {
        byte[] mp4 = MotionPhotoMaker.mp4(32, 16, 6, 30);
        File file = File.createTempFile("motion", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 100 zero bytes come before the video, so the decoder must use the given offset and
            // length and not the whole file.
            out.write(new byte[100]);
            out.write(mp4);
        }
        HandlerThread thread = new HandlerThread("decode");
        thread.start();
        MediaDecoderAsync decoder = new MediaDecoderAsync(new Handler(thread.getLooper()));
        List<byte[]> frames = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        List<MediaFormat> formats = new ArrayList<>();
        CountDownLatch end = new CountDownLatch(1);
        decoder.setListener(new MediaDecoderAsync.DecodeUpdateListener() {
            public void onOutputFormatChange(MediaFormat format) {
                formats.add(format);
            }

            public void onDecodeBuffer(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                Image image = codec.getOutputImage(index);
                ByteBuffer y = image.getPlanes()[0].getBuffer();
                // A 32x16 NV12 frame holds 768 bytes: 512 of Y followed by 256 of interleaved
                // chroma.
                byte[] frame = new byte[32 * 16 * 3 / 2];
                // The Y plane's capacity sets both how much is copied and where the chroma bytes
                // start in the frame.
                y.get(frame, 0, y.capacity());
                image.getPlanes()[1].getBuffer().get(frame, y.capacity(), 32 * 16 / 2);
                frames.add(frame);
                times.add(info.presentationTimeUs);
            }

            public void onDecodeStop(boolean end1) {
                end.countDown();
            }

            public void onFrameDecodeBegin(int index, long presentationTime) {
            }

            public void onError() {
            }
        });
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            decoder.setDataSource(input.getFD(), 100, mp4.length);
            decoder.start();
            // The latch falls in onDecodeStop; waiting gives up after 10 s and fails the
            // assertion.
            assertTrue(end.await(10, TimeUnit.SECONDS));
        }
        // Releasing happens after the file has closed and the end has been signalled; only then
        // are the stored parameters read.
        decoder.release();
        thread.quit();

        MediaParamsHolder params = decoder.getMediaParamsHolder();
        assertEquals(32, params.videoWidth);
        assertEquals(30, params.videoFrameRate);
        // 6 frames at 30 frames per second last 200000 µs.
        assertEquals(200000, params.videoDuration);
        assertEquals(1, formats.size());
        assertEquals(6, frames.size());
        // Each time is i * 1000000 / 30 truncated, so 33333 and 66666 and not rounded values.
        assertEquals(List.of(0L, 33333L, 66666L, 100000L, 133333L, 166666L), times);
        for (int i = 0; i < 6; i++) {
            assertArrayEquals(MotionPhotoMaker.nv12Frame(i, 6, 32, 16), frames.get(i));
        }
    }
}
