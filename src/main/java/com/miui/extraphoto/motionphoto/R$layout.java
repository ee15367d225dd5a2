/*
 * Integer identifiers for the activity, re-picker fragment and toast layouts.
 */
package com.miui.extraphoto.motionphoto;

public abstract class R$layout {
    public static int motion_photo_activity_main = 2131624130;
    public static int motion_photo_fragment_re_picker = 2131624131;
    public static int motion_photo_toast = 2131624132;
}
