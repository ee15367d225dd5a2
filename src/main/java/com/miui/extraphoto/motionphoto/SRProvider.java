/*
 * Declares SR over raw frame bytes of a given width and height, plus a preview variant whose
 * listener callback receives a frame and an id.
 */
package com.miui.extraphoto.motionphoto;

import com.miui.extraphoto.motionphoto.codec.YUVData;

public interface SRProvider {
    void processSR(byte[] sourceData, byte[] targetData, int width, int height);

    void previewSR(YUVData yuvData);

    void setPreviewSRListener(PreviewSRListener listener);

    interface PreviewSRListener {
        void onPreviewSRFinish(YUVData yuvData, int id);
    }
}
