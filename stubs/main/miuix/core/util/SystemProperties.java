/*
 * Stands in for miuix's SystemProperties (not served): reads android.os.SystemProperties.
 */
package miuix.core.util;

public class SystemProperties {
    public static int getInt(String key, int def) {
        return android.os.SystemProperties.getInt(key, def);
    }
}
