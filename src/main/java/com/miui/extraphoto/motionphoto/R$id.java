/*
 * Integer identifiers for the view ids looked up in the motion photo layouts, held as static
 * fields that are not final and can therefore be reassigned.
 */
package com.miui.extraphoto.motionphoto;

public abstract class R$id {
    public static int discard = 2131427557;
    public static int layout_video_view_container = 2131427670;
    public static int menu_point_view = 2131427718;
    public static int menu_view = 2131427719;
    public static int preview_view = 2131427859;
    public static int save = 2131427887;
    public static int text = 2131428003;
    public static int title = 2131428025;
    public static int transition_view = 2131428053;
    public static int useless_view = 2131428065;
}
