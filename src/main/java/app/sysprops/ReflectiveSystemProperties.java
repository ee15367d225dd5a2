/*
 * Reads Android system properties by reflection on android.os.SystemProperties, which is looked up
 * once when the class loads. If that class is missing, getProperty returns null. If the reflective
 * call throws, it logs and returns the given default.
 */
package app.sysprops;

import android.util.Log;

public abstract class ReflectiveSystemProperties {

    public static final Class systemPropertiesClass;

    static {
        Class clazz;
        try {
            clazz = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            clazz = null;
            Log.e("SystemProperties", "'android.os.SystemProperties' not found");
        }
        systemPropertiesClass = clazz;
    }

    public static String getProperty(String propertyName, String def) {
        try {
            if (systemPropertiesClass != null) {
                // The get method is looked up again on every call. Invoking it with a null target
                // works because get is static.
                return (String) systemPropertiesClass.getMethod("get", new Class[]{String.class, String.class}).invoke(null, new Object[]{propertyName, def});
            }
            return null;
        } catch (Exception e) {
            Log.e("SystemProperties", "Exception while getting system property: ", e);
            return def;
        }
    }

}
