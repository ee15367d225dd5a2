/*
 * Resource ids of the three dimensions used for RecyclerView fast scrolling.
 */
package androidx.recyclerview;

public abstract class R$dimen {
    public static int fastscroll_default_thickness = 2131165451;
    public static int fastscroll_margin = 2131165452;
    public static int fastscroll_minimum_range = 2131165453;
}
