package com.miui.extraphoto.docphoto;

/**
 * Callbacks for point updates, finger release and initialization, each carrying a cutout flag.
 */
public interface OnPointUpdateListener {
    void onUpdate(boolean isCutout);

    void onFingerUp();

    void onInit(boolean isCutout);
}
