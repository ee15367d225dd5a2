/*
 * Holds integer dimension resource IDs that code looks up through Android resources to get sizes
 * at runtime.
 */
package com.miui.extraphoto.autocrop;

public abstract class R$dimen
{
    /**
     * Each field is a plain static int, so reading it costs nothing, and the real size is only
     * known after it is resolved.
     */
    public static int auto_crop_ratio_item_textview_margin_bottom = 2131165269;
    public static int auto_crop_ratio_item_textview_margin_start = 2131165270;
    public static int auto_crop_ratio_item_textview_size = 2131165271;
    public static int bottom_zone_height = 2131165273;
    public static int expand_touch_radius = 2131165448;
    public static int pager_page_margin = 2131166697;
    public static int px_18 = 2131166733;
    public static int span_to_border = 2131166906;
    public static int span_to_item = 2131166907;
    public static int span_to_top = 2131166908;
    public static int top_banner_height = 2131166931;
}
