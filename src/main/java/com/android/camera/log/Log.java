/*
 * Adds the camera tag prefix to each tag and passes the message on to LogUtil. The varargs
 * overloads call String.format only when arguments are given, so a message with a literal percent
 * sign and no arguments is passed through unchanged.
 */
package com.android.camera.log;

import java.util.Locale;

/**
 * Logs through LogUtil with CAMERA_LOGTAG_PREFIX added to the log tag.
 *
 */
public abstract class Log {
  private static String getTag(String tag) {
    tag = Prefix.CAMERA_LOGTAG_PREFIX + tag;
    return tag;
  }

  public static void d(final String tag, final String message, final Object... obs) {
    if (obs.length == 0) {
      LogUtil.d(getTag(tag), message);
    } else {
      // Formats with Locale.ENGLISH, so numbers render the same whatever the device locale is.
      LogUtil.d(getTag(tag), String.format(Locale.ENGLISH, message, obs));
    }
  }

  public static void d(final String tag, final String message, final Throwable error) {
    LogUtil.d(getTag(tag), message, error);
  }

  public static void i(final String tag, final String message, final Throwable error) {
    LogUtil.i(getTag(tag), message, error);
  }

  public static void w(final String tag, final String message, final Object... obs) {
    if (obs.length == 0) {
      LogUtil.w(getTag(tag), message);
    } else {
      // This overload and the one in e use the device default locale, unlike d.
      LogUtil.w(getTag(tag), String.format(message, obs));
    }
  }

  public static void w(final String tag, final String message, final Throwable error) {
    LogUtil.w(getTag(tag), message, error);
  }

  public static void e(final String tag, final String message, final Object... obs) {
    if (obs.length == 0) {
      LogUtil.e(getTag(tag), message);
    } else {
      LogUtil.e(getTag(tag), String.format(message, obs));
    }
  }

  public static void e(final String tag, final String message, final Throwable error) {
    LogUtil.e(getTag(tag), message, error);
  }
}
