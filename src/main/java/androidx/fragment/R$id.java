/*
 * Fixed int resource ids for views tagged by the fragment library.
 */
package androidx.fragment;

public abstract class R$id {
    public static int fragment_container_view_tag = 2131427610;
    public static int special_effects_controller_view_tag = 2131427951;
    public static int visible_removing_fragment_view_tag = 2131428076;
}
