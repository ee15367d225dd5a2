/*
 * Holds integer view ID constants that code passes to view lookups such as findViewById to reach
 * views in inflated layouts.
 */
package com.miui.extraphoto.autocrop;

public abstract class R$id
{
    /**
     * Each value must match the ID given to a view in the layout being searched. Otherwise the
     * lookup finds nothing and returns null, so the caller must expect null.
     */
    public static int bottom_zone = 2131427454;
    public static int checkbox = 2131427479;
    public static int discard = 2131427557;
    public static int fragment_container = 2131427609;
    public static int fragment_item_image_view = 2131427611;
    public static int image_item = 2131427647;
    public static int nav_bar_placeholder = 2131427782;
    public static int preview_back = 2131427855;
    public static int preview_checkbox = 2131427856;
    public static int ratio = 2131427867;
    public static int save = 2131427887;
    public static int selected_hint_text_view = 2131427923;
    public static int status_bar_placeholder = 2131427975;
    public static int title = 2131428025;
    public static int transition = 2131428042;
    public static int transition_view = 2131428053;
    public static int useless_view = 2131428065;
    public static int view_pager = 2131428069;
}
