/*
 * Reads Build.DEVICE once into DEVICE and tests it against one fixed name and against a list of
 * names for which AlgoManager turns off dynamic effects.
 */
package com.miui.extraphoto.refocus.manager;

import android.os.Build;

public class DeviceManager {
    public static final String DEVICE = Build.DEVICE;
    private static final String MEITU_DEVICE = "vela";
    private static final String[] sDynamicBlackList = {"zeus", "mona", "psyche", "ingres", "poussin",
            "cupid", "fleur", "miel", "veux", "viva", "vida", "spes", "spesn", "munch", "rubens",
            "matisse", "thor", "loki", "light", "thunder", "zizhan", "taoyao", "zijin", "opal", "frost",
            "xaga", "xagain", "xagapro", "xagaproin", "mayfly", "unicorn", "daumier", "plato", "diting"};

    public static boolean isMeituDevice() {
        return MEITU_DEVICE.equals(DEVICE);
    }

    /**
     * Uses an exact, case-sensitive linear match, and returns false when no name in the list
     * matches.
     */
    public static boolean isShieldDynamic() {
        for (String device : sDynamicBlackList) {
            if (device.equals(DEVICE)) {
                return true;
            }
        }
        return false;
    }

}
