/*
 * Integer identifiers for dimension resources used for menu and point sizes, held in static fields
 * that are not final.
 */
package com.miui.extraphoto.motionphoto;

public abstract class R$dimen {
    public static int menu_height = 2131165901;
    public static int motion_photo_menu_correction_size = 2131166468;
    public static int motion_photo_menu_point_size = 2131166470;
    public static int motion_photo_menu_point_transition_size = 2131166471;
    public static int motion_photo_small_menu_height = 2131166477;
}
