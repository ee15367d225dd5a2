/*
 * Parses EXIF time strings to epoch milliseconds. Each call builds a new SimpleDateFormat, so no
 * format instance is shared between threads. parse never throws and turns any failure into -1.
 */
package com.miui.extraphoto.common.utils;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * EXIF times: DateTime is local time "yyyy:MM:dd HH:mm:ss" (with SubSecTime as a decimal fraction
 * of a second), GPSDateStamp/GPSTimeStamp are UTC. Unreadable values give -1.
 */
public class GalleryTimeUtils {
    private static final String EXIF_PATTERN = "yyyy:MM:dd HH:mm:ss";

    public static DateFormat getDefaultDateFormat() {
        // Locale.US keeps digit parsing independent of the device locale, while the device's
        // default time zone applies.
        return new SimpleDateFormat(EXIF_PATTERN, Locale.US);
    }

    public static DateFormat getUTCDateFormat() {
        DateFormat format = new SimpleDateFormat(EXIF_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static long getDateTime(String dateTime, String subSecTime) {
        long time = parse(getDefaultDateFormat(), dateTime);
        if (time != -1L && !TextUtils.isEmpty(subSecTime)) {
            try {
                String digits = subSecTime.trim();
                // The digits become a fraction: "123" adds 123 ms and "5" adds 500 ms. Text that
                // is not digits, such as "-5", throws and is ignored.
                time += (long) (Double.parseDouble("0." + digits) * 1000);
            } catch (NumberFormatException e) {
                // the whole seconds stand
            }
        }
        return time;
    }

    public static long getGpsDateTime(String gpsDate, String gpsTime) {
        if (TextUtils.isEmpty(gpsDate) || TextUtils.isEmpty(gpsTime)) {
            return -1L;
        }
        // The two stamps are joined with a space, so they must match the date and time halves of
        // EXIF_PATTERN.
        return parse(getUTCDateFormat(), gpsDate.trim() + " " + gpsTime.trim());
    }

    private static long parse(DateFormat format, String text) {
        if (TextUtils.isEmpty(text)) {
            return -1L;
        }
        // Parsing with a ParsePosition returns null instead of throwing, and any text after the
        // parsed part is ignored.
        Date date = format.parse(text.trim(), new ParsePosition(0));
        return date == null ? -1L : date.getTime();
    }
}
