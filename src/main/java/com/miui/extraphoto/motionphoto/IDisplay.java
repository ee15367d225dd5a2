package com.miui.extraphoto.motionphoto;

import com.miui.extraphoto.motionphoto.codec.YUVData;

/**
 * Receives decoded YUV frames to show on screen.
 */
public interface IDisplay {
    /**
     * Display a YUV image
     */
    void displayYuvData(YUVData data);
}
