/*
 * Styleable tables for the fragment library. Each int[] lists attribute resource ids, and each int
 * field is an index into its matching array: Fragment_android_tag is 2, which selects the third of
 * Fragment's three entries.
 */
package androidx.fragment;

public abstract class R$styleable {
    public static int FragmentContainerView_android_tag = 1;
    /**
     * This field has no initializer, so it holds 0 and selects the first entry of Fragment.
     */
    public static int Fragment_android_name;
    public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130968700, 2130969479};
    public static int Fragment_android_id = 1;
    public static int Fragment_android_tag = 2;
    public static int[] Fragment = {16842755, 16842960, 16842961};
    public static int[] FontFamily = {2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345};
    public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969337, 2130969346, 2130969347, 2130969348, 2130970285};
    public static int[] FragmentContainerView = {16842755, 16842961};
    /**
     * This field has no initializer, so it holds 0 and selects the first entry of
     * FragmentContainerView.
     */
    public static int FragmentContainerView_android_name;
    public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static int[] GradientColorItem = {16843173, 16844052};
}
