/*
 * Appends four codenames to a list in the given order. Duplicates and nulls are added exactly as
 * passed.
 */
package app.devices;

public abstract class CodenameListHelper {

    public static void addCodenames(DeviceCodenameList list, String variant0, String variant1, String variant2, String variant3) {
        list.add(variant0);
        list.add(variant1);
        list.add(variant2);
        list.add(variant3);
    }

}
