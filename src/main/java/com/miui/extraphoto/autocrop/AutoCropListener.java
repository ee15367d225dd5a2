/*
 * Callback interface that delivers the list of detected crop regions to its listener.
 */
package com.miui.extraphoto.autocrop;

import java.util.List;

public interface AutoCropListener {
    void onAutoCropDetected(List<AICropData> list);
}
