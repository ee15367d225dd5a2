/*
 * Integer layout ids; activity_bokeh and refocus_fragment_adjust are the two that
 * DataBinderMapperImpl binds.
 */
package com.miui.extraphoto.refocus;

public abstract class R$layout {

    // aapt-generated resources
    public static int activity_bokeh = 2131623964; // layout.activity_bokeh
    public static int refocus_fragment_adjust = 2131624175; // layout.refocus_fragment_adjust
    public static int refocus_radio_item = 2131624179; // layout.refocus_radio_item
}
