/*
 * Holds integer layout resource IDs that are handed to a layout inflater to build view
 * hierarchies.
 */
package com.miui.extraphoto.autocrop;

public abstract class R$layout
{
    public static int auto_crop_layout = 2131623966;
    public static int fragment_grid = 2131624009;
    public static int fragment_preview_item = 2131624010;
    public static int pager_fragment_layout = 2131624172;
    public static int ratio_item = 2131624174;
}
