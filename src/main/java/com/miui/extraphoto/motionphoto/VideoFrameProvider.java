/*
 * Supplies decoded YUV frames by playback progress or by frame index, and converts presentation
 * times and indices into positions.
 */
package com.miui.extraphoto.motionphoto;

import com.miui.extraphoto.motionphoto.codec.YUVData;

public interface VideoFrameProvider {

    YUVData getDataByProgress(float progress);

    YUVData getDataByIndex(int index);

    int getIndexByPresentationTimeUs(long presentationTimeUs);

    float getProgressByIndex(int selectIndex);

    long getDuration();
}
