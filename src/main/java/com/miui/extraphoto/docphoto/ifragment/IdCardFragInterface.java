package com.miui.extraphoto.docphoto.ifragment;

import androidx.fragment.app.FragmentManager;

import com.miui.extraphoto.docphoto.manager.IdCardPhotoManager;

/**
 * IdCardFragment implements this. attachIdCardPhoto must come first, or refreshPreview does
 * nothing.
 */
public interface IdCardFragInterface {
    /**
     * Attach the {@link IdCardPhotoManager} to the Fragment.
     *
     * @param manager the IdCardPhotoManager
     */
    void attachIdCardPhoto(IdCardPhotoManager manager);

    void show(FragmentManager feManager);

    void refreshPreview();
}
