/*
 * Integer identifiers for string resources covering cancel, the re-pick title, save failure,
 * progress messages while saving and toast hints, held in static fields that are not final.
 */
package com.miui.extraphoto.motionphoto;

public abstract class R$string {
    public static int motion_photo_cancel = 2131886506;
    public static int motion_photo_re_pick_title = 2131886507;
    public static int motion_photo_save_fail = 2131886508;
    public static int motion_photo_save_gif_ing = 2131886510;
    public static int motion_photo_save_image_ing = 2131886512;
    public static int motion_photo_save_video_ing = 2131886514;
    public static int motion_photo_toast_default = 2131886515;
    public static int motion_photo_toast_long_press_play = 2131886516;
    public static int motion_photo_toast_suggest = 2131886517;
}
