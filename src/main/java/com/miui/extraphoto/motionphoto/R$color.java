/*
 * Integer identifiers for two color resources, held in static fields that are not final.
 */
package com.miui.extraphoto.motionphoto;

public abstract class R$color {
    public static int motion_photo_point_default = 2131101515;
    public static int motion_photo_point_highlight = 2131101516;
}
