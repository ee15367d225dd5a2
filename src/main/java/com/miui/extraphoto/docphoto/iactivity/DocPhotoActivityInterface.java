/*
 * Contract a document-photo activity offers its fragments: setting the shown bitmap, attaching and
 * detaching the crop and handwriting fragments, toggling the original image, and finishing through
 * cancel or save, on top of the loading indicators.
 */
package com.miui.extraphoto.docphoto.iactivity;

import android.graphics.Bitmap;

import com.miui.extraphoto.docphoto.document.DocPhotoCropFragment;
import com.miui.extraphoto.docphoto.document.DocPhotoHandwirteFragment;

public interface DocPhotoActivityInterface extends ActivityInterface {
    void setImage(Bitmap bitmap);

    void attachCrop();

    void detachCrop();

    void attachHandwrite();

    void detachHandwrite();

    void scaleInImage();

    void showOrigin(boolean show);

    void updateOrigin();

    void dismissToast();

    DocPhotoCropFragment getCropFragment();

    DocPhotoHandwirteFragment getHandwriteFragment();

    void onCancel();

    void onSave();
}
