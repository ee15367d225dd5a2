/*
 * Declares one view tag resource id for the lifecycle runtime library.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
    public static int view_tree_lifecycle_owner = 2131428071;
}
