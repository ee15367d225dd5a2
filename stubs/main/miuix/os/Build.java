// Stand-in for miuix.os.Build (MIUI core library, not served): a global build names a "_global"
// mod device.
package miuix.os;

import android.os.SystemProperties;

public class Build {
    public static final boolean IS_INTERNATIONAL_BUILD =
            SystemProperties.get("ro.product.mod_device", "").contains("_global");
}
