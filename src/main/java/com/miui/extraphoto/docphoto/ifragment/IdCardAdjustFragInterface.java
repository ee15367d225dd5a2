package com.miui.extraphoto.docphoto.ifragment;

import com.miui.extraphoto.docphoto.manager.IdCardPhotoManager;

/**
 * Contract for an ID card adjust screen that needs an IdCardPhotoManager.
 */
public interface IdCardAdjustFragInterface {
    /**
     * Attach the {@link IdCardPhotoManager} to the Fragment.
     *
     * @param manager the IdCardPhotoManager
     */
    void attachIdCardPhoto(IdCardPhotoManager manager);
}
