package com.miui.extraphoto.docphoto.ifragment;

import com.miui.extraphoto.docphoto.manager.DocPhotoManager;

/**
 * Contract for a raw doc photo adjust screen that takes a DocPhotoManager.
 */
public interface RawDocPhotoAdjustFragInterface {
    /**
     * Attach the {@link DocPhotoManager} to the Fragment.
     *
     * @param manager the DocPhotoManager
     */
    void attachRawDocPhoto(DocPhotoManager manager);
}
