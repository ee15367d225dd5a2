/*
 * Holds integer string resource IDs that code resolves to localized text through Context or
 * Resources getString.
 */
package com.miui.extraphoto.autocrop;

public abstract class R$string
{
    /**
     * The values all differ from each other, so each field maps to exactly one string resource.
     * Formatted entries need their arguments supplied when they are resolved.
     */
    public static int auto_crop_origin_photo = 2131886116;
    public static int auto_crop_photo_not_support = 2131886117;
    public static int auto_crop_save_2 = 2131886119;
    public static int auto_crop_selection_hint = 2131886120;
    public static int auto_crop_size_former_latter = 2131886121;
    public static int auto_crop_stop_saving = 2131886122;
    public static int auto_crop_title = 2131886123;
    public static int auto_crop_water_mark_description = 2131886124;
    public static int auto_crop_water_mark_title = 2131886125;
    public static int cancel = 2131886139;
    public static int do_not_remind_me = 2131886239;
    public static int extra_photo_common_save_fail = 2131886304;
    public static int extra_photo_common_transition_image_view = 2131886306;
    public static int extra_photo_common_transition_menu_view = 2131886307;
    public static int ok = 2131886582;
    public static int talkback_auto_crop_selection_hint = 2131886684;
    public static int talkback_ratio_16_9 = 2131886685;
    public static int talkback_ratio_1_1 = 2131886686;
    public static int talkback_ratio_3_4 = 2131886687;
    public static int talkback_ratio_4_3 = 2131886688;
    public static int talkback_ratio_9_16 = 2131886689;
}
