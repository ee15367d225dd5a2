// Stand-in for miuix.view.HapticCompat (MIUI UI library, not served): compares the device's haptic
// version (system property sys.haptic.version) with the one asked for.
package miuix.view;

import android.os.SystemProperties;

public class HapticCompat {
    public static boolean doesSupportHaptic(String version) {
        try {
            return Float.parseFloat(SystemProperties.get("sys.haptic.version", "1.0")) >= Float.parseFloat(version);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
