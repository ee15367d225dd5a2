/*
 * Holds the content URI of the gallery provider that GalleryApiUtils sends its calls to.
 */
package com.miui.extraphoto.autocrop.api;

import android.net.Uri;

public abstract class ExtraPhotoProviderContract
{
    public static final Uri URI_COM_MIUI_GALLERY_PHOTO_SHOP_PROVIDER;
    
    static {
        URI_COM_MIUI_GALLERY_PHOTO_SHOP_PROVIDER = Uri.parse("content://com.miui.gallery.mediaeditor.authority");
    }
}
