/*
 * Exposes one public static int field, priority_storage, which is not final.
 */
package com.miui.mediaeditor.storage;

public abstract class R$bool {
    public static int priority_storage = 2131034125;
}
