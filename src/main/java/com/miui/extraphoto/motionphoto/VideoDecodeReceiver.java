package com.miui.extraphoto.motionphoto;

import android.media.MediaFormat;

import com.miui.extraphoto.motionphoto.codec.YUVData;
import com.miui.extraphoto.motionphoto.manager.VideoFrameManager;

/**
 * Receives decoding events: the output format, the start with its frame size, each decoded frame
 * with its index, and the end.
 */
public interface VideoDecodeReceiver {
    /**
     * trigger event when the output format changes
     *
     * @param mediaFormat format of decoded output
     */
    void onFormatChanged(MediaFormat mediaFormat);

    /**
     * trigger event when start decode
     *
     * @param frameSize            size of frame in video
     */
    void onStartDecode(VideoFrameManager.FrameSize frameSize);

    /**
     * trigger event when each frame decoded
     *
     * @param index index of decoded frame
     * @param data  decoded data
     */
    void onFrameDecode(int index, YUVData data);

    /**
     * Called once decoding finishes.
     */
    void onDecodeEnd();
}
