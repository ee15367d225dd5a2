/*
 * Declares the resource id of the default RecyclerView style attribute.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static int recyclerViewStyle = 2130969902;
}
