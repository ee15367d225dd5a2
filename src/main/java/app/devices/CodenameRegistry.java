/*
 * Shares one codename list built when the class loads, plus a flag that starts false.
 */
package app.devices;

public abstract class CodenameRegistry {

    public static boolean enabled;

    public static final DeviceCodenameList codenames = new DeviceCodenameList();

}
