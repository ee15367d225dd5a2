/*
 * Lets a presenter receive the photo info provider and native context it works with.
 */
package com.miui.extraphoto.refocus;

public interface MetaDataProviderAttachable {

    /**
     * 预览大图前，将photoinfo绑定给presenter
     */
    void attachPhotoInfoProvider(IPhotoInfoProvider photoInfoProvider);

    void attachDualPhotoNativeContext(DualPhotoNativeContext nativeContext);

}
