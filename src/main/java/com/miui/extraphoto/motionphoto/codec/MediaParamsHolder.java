/*
 * Holds the video track's parameters and the layout of the decoder's output buffers.
 */
package com.miui.extraphoto.motionphoto.codec;

import android.media.MediaFormat;

/**
 * The video track's parameters, and the layout of the decoder's output buffers.
 */
public class MediaParamsHolder {
    public int videoWidth;
    public int videoHeight;
    public int videoDegree;
    public int videoFrameRate;
    public long videoDuration;
    public int stride;
    public int slice_height;

    public void setFormat(MediaFormat format) {
        int width = format.getInteger(MediaFormat.KEY_WIDTH, videoWidth);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT, videoHeight);
        // When the format leaves them out, stride falls back to the width and slice height to the
        // height, so a 1920 × 1080 format gives 1920 and 1080; width and height themselves fall
        // back to the stored video size.
        stride = format.getInteger(MediaFormat.KEY_STRIDE, width);
        slice_height = format.getInteger(MediaFormat.KEY_SLICE_HEIGHT, height);
    }
}
