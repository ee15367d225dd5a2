/*
 * Holds the intent extra key that flags an XDR photo, exposed through a static getter beside a
 * single shared instance.
 */
package com.miui.extraphoto.common;

public final class BaseIntentConstants {

    private static final String EXTRA_XDR_PHOTO_ENABLE = "xdr_photo_enable";

    public static final BaseIntentConstants INSTANCE = new BaseIntentConstants();

    private BaseIntentConstants() {
    }

    public static final String getEXTRA_XDR_PHOTO_ENABLE() {
        return EXTRA_XDR_PHOTO_ENABLE;
    }
}
