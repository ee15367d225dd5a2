/*
 * Styleable tables for RecyclerView and its shared color and font attributes. Each int[] lists
 * attribute resource ids in a fixed order. Each RecyclerView_ field is an index into the
 * RecyclerView array, which has twelve entries, numbered 0 to 11. For example,
 * RecyclerView_spanCount is 10 and selects the eleventh entry. RecyclerView_stackFromEnd is 11 and
 * selects the last one. Changing either an array or an index alone would make reads pick up the
 * wrong attribute.
 */
package androidx.recyclerview;

public abstract class R$styleable {
    public static int RecyclerView_android_clipToPadding = 1;
    public static int RecyclerView_android_descendantFocusability = 2;
    /**
     * This field has no initializer, so it holds 0 and selects the first entry of RecyclerView.
     */
    public static int RecyclerView_android_orientation;
    public static int RecyclerView_fastScrollEnabled = 3;
    public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static int RecyclerView_layoutManager = 8;
    public static int RecyclerView_reverseLayout = 9;
    public static int RecyclerView_spanCount = 10;
    public static int RecyclerView_stackFromEnd = 11;
    public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968700, 2130969479};
    public static int[] FontFamily = {2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345};
    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969337, 2130969346, 2130969347, 2130969348, 2130970285};
    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] GradientColorItem = {16843173, 16844052};
    public static int[] RecyclerView = {16842948, 16842987, 16842993, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969494, 2130969912, 2130970000, 2130970021};
}
