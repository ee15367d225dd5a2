/*
 * Integer view ids for the refocus screens, named for save and discard, the display and render
 * areas, the menu container, scroll view, seek bar, f-number view, title zone and an unused
 * placeholder view.
 */
package com.miui.extraphoto.refocus;

public abstract class R$id {

    // aapt-generated resources
    public static int discard = 2131427557; // id.discard
    public static int display_view = 2131427559; // id.display_view
    public static int f_number = 2131427594; // id.f_number
    public static int menu_container = 2131427717; // id.menu_container
    public static int render_container = 2131427872; // id.render_container
    public static int save = 2131427887; // id.save
    public static int scroll_view = 2131427897; // id.scroll_view
    public static int seek_bar = 2131427916; // id.seek_bar
    public static int title_zone = 2131428029; // id.title_zone
    public static int useless_view = 2131428065; // id.useless_view
}
