package com.miui.extraphoto.motionphoto;

import android.graphics.Bitmap;

/**
 * Both presentation times are in microseconds, so they can be compared directly.
 */
public interface PhotoInfoProvider {

    Bitmap getDisplayImage();

    /**
     * get presentation time of original image
     *
     * @return presentation time(us)
     */
    long getOriginPresentationTimeUs();

    /**
     * get presentation time of selected image.
     *
     * @return presentation time(us)
     * @see #getOriginPresentationTimeUs()
     */
    long getSelectPresentationTimeUs();
}
