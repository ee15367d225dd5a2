/*
 * Filters camera log calls against a threshold computed once, at class load, from build flags and
 * system properties. Each accepted message goes both to FileLogger and to android.util.Log. A call
 * passes when its level is at least LOG_LEVEL, or when the platform reports the shared prefix tag
 * loggable at that level. The tag argument itself is never consulted by the check.
 */
package com.android.camera.log;

import android.os.Build;
import android.text.TextUtils;

import com.mi.config.Device;
import com.xiaomi.camera.util.SystemProperties;

public abstract class LogUtil {
    /**
     * True only on stable builds that are not debuggable, and it selects the stricter threshold
     * computation in the static block.
     */
    public static final boolean IS_USER_STABLE;
    //whether print logs for userdebug version
    private static final boolean DEBUG_OS;
    /**
     * Lowest android.util.Log priority that passes isLoggable without asking the platform. It is
     * assigned only in the static block.
     */
    private static int LOG_LEVEL;

    static {
        IS_USER_STABLE = Device.IS_STABLE && !Device.IS_DEBUGGABLE;
        DEBUG_OS = "userdebug".equals(Build.TYPE) || "eng".equals(Build.TYPE)
                || SystemProperties.getBoolean("persist.sys.miui.cam.force_on", !Device.IS_STABLE);
        if (LogUtil.IS_USER_STABLE) {
            // The cap defaults to WARN, and an unrecognized persist.logd.limit value also leaves
            // WARN. The null check matters because a switch on a null String throws
            // NullPointerException.
            int limitedLevel = android.util.Log.WARN;
            String logLevel = SystemProperties.get("persist.logd.limit", "Warn");
            if (logLevel != null) {
                switch (logLevel) {
                    case "Warn": {
                        limitedLevel = android.util.Log.WARN;
                        break;
                    }
                    case "Verbose": {
                        limitedLevel = android.util.Log.VERBOSE;
                        break;
                    }
                    case "Debug": {
                        limitedLevel = android.util.Log.DEBUG;
                        break;
                    }
                    case "Info": {
                        limitedLevel = android.util.Log.INFO;
                        break;
                    }
                    case "Error": {
                        limitedLevel = android.util.Log.ERROR;
                        break;
                    }
                    case "Off": {
                        limitedLevel = Integer.MAX_VALUE;
                        break;
                    }
                }
            }

            logLevel = SystemProperties.get("persist.sys.miui.cam.log_level");
            // With no camera level property set, stable user builds accept every level from
            // VERBOSE up, and the limit is ignored.
            if (TextUtils.isEmpty(logLevel)) {
                LOG_LEVEL = android.util.Log.VERBOSE;
            } else {
                // INFO is kept when the property is not an integer.
                int level = android.util.Log.INFO;
                try {
                    level = Integer.valueOf(logLevel);
                } catch (NumberFormatException e) {
                }
                // Takes the lower threshold, so the more permissive value wins. Property 6 with
                // limit Warn (5) gives 5, letting warnings and errors through, while property 2
                // with limit Warn gives 2.
                LOG_LEVEL = Math.min(level, limitedLevel);
            }
        } else {
            // Other builds read a separate property and default to VERBOSE, so every level passes.
            LOG_LEVEL = SystemProperties.getInt("persist.sys.miui.cam.tmp_level", android.util.Log.VERBOSE);
        }
    }

    static boolean isLoggable(String tag, int level) {
        if (LOG_LEVEL <= level) return true;

        // Asks the platform whether the prefix tag is loggable at this level, which can admit
        // levels below LOG_LEVEL.
        return android.util.Log.isLoggable(Prefix.CAMERA_LOGTAG_PREFIX, level);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, android.util.Log.INFO)) {
            // Writes to FileLogger first and then to logcat, with the caller's tag unchanged.
            FileLogger.i(tag, msg, tr);
            android.util.Log.i(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (isLoggable(tag, android.util.Log.DEBUG)) {
            FileLogger.d(tag, msg);
            android.util.Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, android.util.Log.DEBUG)) {
            FileLogger.d(tag, msg, tr);
            android.util.Log.d(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (isLoggable(tag, android.util.Log.WARN)) {
            FileLogger.w(tag, msg);
            android.util.Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, android.util.Log.WARN)) {
            FileLogger.w(tag, msg, tr);
            android.util.Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (isLoggable(tag, android.util.Log.ERROR)) {
            FileLogger.e(tag, msg);
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, android.util.Log.ERROR)) {
            FileLogger.e(tag, msg, tr);
            android.util.Log.e(tag, msg, tr);
        }
    }
}
