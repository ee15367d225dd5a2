// Stand-in for miuix.device.DeviceUtils (MIUI UI library, not served): a tablet has a smallest
// width of 600dp or more.
package miuix.device;

import android.content.Context;

public class DeviceUtils {
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
