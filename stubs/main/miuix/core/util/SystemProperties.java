// Stand-in for miuix.core.util.SystemProperties (MIUI core library, not served): the platform's properties.
package miuix.core.util;

public class SystemProperties {
    public static int getInt(String key, int def) {
        return android.os.SystemProperties.getInt(key, def);
    }
}
