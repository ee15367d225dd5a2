/*
 * Stands in for miuix's AutoDensityConfig (not served). The host keeps the display density it is
 * given, so init changes nothing.
 */
package miuix.autodensity;

import android.app.Application;

public class AutoDensityConfig {
    public static void init(Application application) {
    }
}
