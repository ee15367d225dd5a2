/*
 * Calls a gallery content provider through the content resolver's call method and loads a cached
 * preview image from it. safeCallGalleryProvider wraps every call: it logs the time taken and the
 * result, and it turns any exception into null. So both Bundle-returning methods need only a null
 * check. getImageCacheBitmapFromGallery asks for the cache of a URI, reads the stated byte count
 * from the returned descriptor and decodes it. A finally block then closes the stream and sends
 * the release call however the try block is left.
 */
package com.miui.extraphoto.autocrop.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.miui.extraphoto.common.utils.IOUtils;
import com.miui.extraphoto.common.utils.StaticContext;

import java.io.FileInputStream;
import java.io.IOException;

public abstract class GalleryApiUtils
{
    /**
     * Any Exception, runtime ones included, is caught and logged, so callers see only a Bundle or
     * null and never a thrown error.
     */
    private static Bundle safeCallGalleryProvider(final String method, final String argument, final Bundle extras) {
        try {
            // The logged cost is the gap in milliseconds after the call returns; for example, 1000
            // before and 1042 after logs 42.
            final long currentTimeMillis = System.currentTimeMillis();
            final Bundle call = StaticContext.sGetAndroidContext().getContentResolver().call(ExtraPhotoProviderContract.URI_COM_MIUI_GALLERY_PHOTO_SHOP_PROVIDER, method, argument, extras);
            final String tag = "GalleryApiUtils";
            final String s = "extraphoto call gallery ,api consume : %d , methods is : %s , bundle is : %s";
            final Object[] array = { null, null, null };
            array[0] = System.currentTimeMillis() - currentTimeMillis;
            array[1] = method;
            String s2;
            // A null result is logged as the text "null", because calling toString on it would
            // throw.
            if (call == null) {
                s2 = "null";
            }
            else {
                s2 = call.toString();
            }
            array[2] = s2;
            Log.d(tag, String.format(s, array));
            return call;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            final StringBuilder sb = new StringBuilder();
            sb.append("extraphoto call gallery error, message is :   ->");
            sb.append(ex.getMessage());
            Log.d("GalleryApiUtils", sb.toString());
            return null;
        }
    }
    
    /**
     * The argument is always null and the caller's bundle goes in as extras.
     */
    public static Bundle getImageCacheBitmap(final Bundle bundle) {
        return safeCallGalleryProvider("method_get_image_cache_bitmap", null, bundle);
    }
    
    // Reads the encoded cache image shared by the gallery through a file descriptor and
    // always asks the gallery to release its cache afterwards.
    public static Bitmap getImageCacheBitmapFromGallery(final Uri uri) {
        FileInputStream inputStream = null;
        try {
            final Bundle bundle = new Bundle();
            bundle.putParcelable("key_common_uri", uri);
            final Bundle imageCacheBitmap = getImageCacheBitmap(bundle);
            // Returning here still runs the finally block, so the release call is sent even when
            // the get call failed.
            if (imageCacheBitmap == null) {
                return null;
            }
            final int length = imageCacheBitmap.getInt("key_get_image_cache_bitmap_length");
            final ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor)imageCacheBitmap.getParcelable("key_get_image_cache_bitmap_file_descriptor");
            // The descriptor is closed before this early return, since nothing refers to it after
            // that.
            if (length <= 0 || parcelFileDescriptor == null) {
                Log.d("GalleryApiUtils", "initializeForPreview  -> mTranslatePreviewBitmapAIDL \u4e3a\u7a7a");
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
                return null;
            }
            // The checks above mean the descriptor is never null here, so getInputStream does not
            // throw.
            inputStream = getInputStream(parcelFileDescriptor);
            // The buffer is sized to the stated length, for example 5000 bytes for a length of
            // 5000, and decoding uses that same length.
            final byte[] b = new byte[length];
            inputStream.read(b, 0, length);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The bitmap is made mutable so callers can change it. ARGB_8888 asks for four bytes
            // per pixel.
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            final Bitmap decodeByteArray = BitmapFactory.decodeByteArray(b, 0, length, options);
            // decodeByteArray returns null when the bytes are not a decodable image.
            if (decodeByteArray == null || decodeByteArray.isRecycled()) {
                return null;
            }
            Log.d("GalleryApiUtils", String.format("load preview from cache wh:[%d,%d]", decodeByteArray.getWidth(), decodeByteArray.getHeight()));
            return decodeByteArray;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            // inputStream is still null on the early-return paths, so the close helper may be
            // given null.
            IOUtils.close("GalleryApiUtils", inputStream);
            // Release is sent with null extras whatever the outcome, after the stream is closed.
            releaseImageCacheBitmap(null);
        }
    }
    
    /**
     * Wraps the descriptor's underlying FileDescriptor in a stream. A null descriptor is rejected
     * with IllegalArgumentException rather than failing later.
     */
    public static FileInputStream getInputStream(final ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor != null) {
            return new FileInputStream(parcelFileDescriptor.getFileDescriptor());
        }
        throw new IllegalArgumentException("ParcelFileDescriptor can not be null");
    }
    
    /**
     * Uses the same safe wrapper, so failures return null instead of throwing.
     */
    public static Bundle releaseImageCacheBitmap(final Bundle bundle) {
        return safeCallGalleryProvider("method_release_image_cache_bitmap", null, bundle);
    }
}
