/*
 * Declares the two attach calls through which an adjust fragment receives a DocPhotoManager and a
 * menu presenter.
 */
package com.miui.extraphoto.docphoto.ifragment;

import com.miui.extraphoto.docphoto.manager.DocPhotoManager;

public interface DocPhotoAdjustFragInterface {
    void attachDocPhoto(DocPhotoManager docPhotoManager);

    void attachDocPhotoMenuPresenter(DocPhotoMenuFragInterface docPhotoMenuFragment);
}
