/*
 * Host stand-in for the device's video decoder output: Robolectric's MediaCodec shadow, plus
 * getOutputImage, which wraps an output buffer holding one NV12 frame (the configured width and
 * height) in an Image with a Y plane and interleaved U/V planes.
 */
package com.miui.extraphoto.host;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowRawVideoMediaCodec extends ShadowMediaCodec {
    /**
     * This stands in for MediaCodec's private getImage, which backs getInputImage and
     * getOutputImage. It takes the frame size from the configured input format, and it gives null
     * when the buffer is too small for one NV12 frame.
     */
    @Implementation
    protected Image getImage(boolean input, int index) {
        ByteBuffer buffer = getBuffer(input, index);
        MediaFormat format = getInputFormat();
        if (buffer == null || !format.containsKey(MediaFormat.KEY_WIDTH)) {
            return null;
        }
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        if (buffer.limit() < width * height * 3 / 2) {
            return null;
        }
        return new Nv12Image(buffer, width, height);
    }

    private static class Nv12Image extends Image {
        private final int mWidth;
        private final int mHeight;
        private final Plane[] mPlanes;

        Nv12Image(ByteBuffer data, int width, int height) {
            mWidth = width;
            mHeight = height;
            int ySize = width * height;
            mPlanes = new Plane[] {
                    new NvPlane(slice(data, 0, ySize), width, 1),
                    new NvPlane(slice(data, ySize, ySize / 2), width, 2),
                    new NvPlane(slice(data, ySize + 1, ySize / 2 - 1), width, 2)};
            mIsImageValid = true;
        }

        private static ByteBuffer slice(ByteBuffer data, int offset, int length) {
            ByteBuffer copy = data.duplicate();
            copy.limit(offset + length).position(offset);
            return copy.slice();
        }

        @Override
        public int getFormat() {
            return android.graphics.ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            // This is always 0 here, whereas images from a platform decoder carry the frame's
            // presentation time in nanoseconds.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        /**
         * In this stub the planes stay readable after close, whereas the platform's codec images
         * throw IllegalStateException once closed.
         */
        @Override
        public Plane[] getPlanes() {
            return mPlanes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }

    private static class NvPlane extends Image.Plane {
        private final ByteBuffer mBuffer;
        private final int mRowStride;
        private final int mPixelStride;

        NvPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            mBuffer = buffer;
            mRowStride = rowStride;
            mPixelStride = pixelStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            return mPixelStride;
        }

        @Override
        public ByteBuffer getBuffer() {
            return mBuffer;
        }
    }
}
