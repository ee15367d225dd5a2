// Stand-in for miuix.animation.listener.UpdateInfo (MIUI animation library, not served).
package miuix.animation.listener;

import java.util.Collection;

/**
 * Name and value only; the library's UpdateInfo also carries velocity.
 */
public class UpdateInfo {
    private final String mName;
    private final double mValue;

    public UpdateInfo(String name, double value) {
        mName = name;
        mValue = value;
    }

    public static UpdateInfo findByName(Collection<UpdateInfo> list, String name) {
        for (UpdateInfo info : list) {
            if (info.mName.equals(name)) {
                return info;
            }
        }
        return null;
    }

    public float getFloatValue() {
        return (float) mValue;
    }

    public int getIntValue() {
        return (int) mValue;
    }
}
