// Stand-in for miui.external.SdkHelper (MIUI SDK, not served): a MIUI system names its UI version
// in ro.miui.ui.version.name.
package miui.external;

import android.os.SystemProperties;

public class SdkHelper {
    public static boolean isMiuiSystem() {
        return !SystemProperties.get("ro.miui.ui.version.name", "").isEmpty();
    }
}
