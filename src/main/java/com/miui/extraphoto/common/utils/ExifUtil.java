/*
 * Reads and writes EXIF metadata through ExifInterface: location, taken time, orientation and a
 * document-photo flag. Readers accept a file, a stream or a Storage, whose URI is opened as a
 * stream. Parse failures are logged and turn into null, and a null interface yields defaults: -1
 * time, orientation 1, 0 degrees, false. Writers set DateTime and DateTimeOriginal together, and
 * optionally the GPS date and time stamps, only on the given interface; nothing here saves a file.
 */
package com.miui.extraphoto.common.utils;

import android.text.TextUtils;
import android.util.Log;

import com.miui.camerainfra.exif.ExifInterface;
import com.miui.extraphoto.common.storage.Storage;
import com.miui.mediaeditor.storage.entrance.XStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

public abstract class ExifUtil {
    private static final String TAG = "ExifUtil";

    /**
     * Any exception from opening or parsing the file is logged and gives null.
     */
    public static double[] getLatLong(File file) {
        try {
            return new ExifInterface(file.getPath()).getLatLong();
        } catch (Exception e) {
            Log.w(TAG, "getLatLong", e);
            return null;
        }
    }

    public static double[] getLatLong(Storage storage) {
        ExifInterface exifInterface = getExifInterface(storage);
        return exifInterface == null ? null : exifInterface.getLatLong();
    }

    /**
     * Prefers DateTime combined with SubSecTime; only when that parse gives -1 does it try the GPS
     * date and time stamps, which may also give -1.
     */
    public static long getTakenTime(ExifInterface exif) {
        if (exif == null) {
            return -1L;
        }
        long time = getDateTime(exif);
        if (time == -1L) {
            return getGpsDateTime(exif);
        } else {
            return time;
        }
    }

    public static int getOrientation(ExifInterface exif) {
        if (exif == null) {
            return 1;
        }
        return exif.getAttributeInt("Orientation", 1);
    }

    private static long getDateTime(ExifInterface exif) {
        return exif == null ? -1L : GalleryTimeUtils.getDateTime(exif.getAttribute("DateTime"), exif.getAttribute("SubSecTime"));
    }

    private static long getGpsDateTime(ExifInterface exif) {
        return exif == null ? -1L : GalleryTimeUtils.getGpsDateTime(exif.getAttribute("GPSDateStamp"), exif.getAttribute("GPSTimeStamp"));
    }

    public static ExifInterface getExifInterface(InputStream source) {
        try {
            return new ExifInterface(source);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ExifInterface getExifInterface(Storage source) {
        // The stream is closed by try-with-resources on return; open or close failures are caught
        // and give null, and a parse failure already gives null from the stream overload.
        try (InputStream inputStream = XStorage.openInputStreamSafely(source.getUri(), true)) {
            return getExifInterface(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getRotationDegrees(ExifInterface exif) {
        int orientation = exif == null ? 1 :
                exif.getAttributeInt("Orientation", 1);
        return exifOrientationToDegrees(orientation);
    }

    /**
     * True only when the docPhoto attribute exists and its first byte is 1; an absent or empty
     * value gives false.
     */
    public static boolean isDocPhoto(ExifInterface exif) {
        if (exif == null) {
            return false;
        }
        byte[] value = exif.getAttributeBytes("docPhoto");
        return value != null && value.length > 0 && value[0] == 1;
    }

    /**
     * A null interface or a zero timestamp returns false without writing. The default-format
     * string goes to both DateTime tags. With changeGpsTime, the same instant is formatted in UTC
     * and split on spaces, the first part going to GPSDateStamp and the second to GPSTimeStamp. A
     * UTC string without a space makes result[1] throw, which is caught and returns false after
     * DateTime has already been set.
     */
    public static boolean setDateTime(ExifInterface exifInterface, long timeStampMillis, boolean changeGpsTime) {
        if (exifInterface != null && timeStampMillis != 0) {
            try {
                DateFormat dateFormat = GalleryTimeUtils.getDefaultDateFormat();
                Date date = new Date(timeStampMillis);
                if (changeGpsTime) {
                    ExifUtil.setDateTime(exifInterface, dateFormat.format(date));
                    String format = GalleryTimeUtils.getUTCDateFormat().format(date);
                    String[] result = format.split(" ");
                    ExifUtil.setGpsDateTime(exifInterface, result[0], result[1]);
                    Log.d(TAG, "修改照片时间(包含GPS),修改后的时间为:%s" + format);
                } else {
                    ExifUtil.setDateTime(exifInterface, dateFormat.format(date));
                }
                return true;
            } catch (Exception e) {
                Log.e(TAG, "setDateTime occur an Exception:" + e);
                return false;
            }
        }
        return false;
    }

    /**
     * Null or empty values are ignored, so an existing tag is never overwritten with blank text.
     */
    public static void setDateTime(ExifInterface exifInterface, String value) {
        if (exifInterface != null && !TextUtils.isEmpty(value)) {
            exifInterface.setAttribute("DateTimeOriginal", value);
            exifInterface.setAttribute("DateTime", value);
        }
    }

    public static void setGpsDateTime(ExifInterface exifInterface, String gpsDateStamp, String gpsTimeStamp) {
        if (exifInterface != null && !TextUtils.isEmpty(gpsDateStamp) && !TextUtils.isEmpty(gpsTimeStamp)) {
            exifInterface.setAttribute("GPSDateStamp", gpsDateStamp);
            exifInterface.setAttribute("GPSTimeStamp", gpsTimeStamp);
        }
    }

    /**
     * Maps only three codes: 3 to 180, 6 to 90, 8 to 270; every other code, including 2, 4, 5 and
     * 7, gives 0. getRotationDegrees passes 1 here when the interface is null or the tag is
     * absent.
     */
    public static int exifOrientationToDegrees(int orientation) {
        if (orientation != 3) {
            if (orientation == 6) {
                return 90;
            } else if (orientation == 8) {
                return 270;
            }
        } else {
            return 180;
        }

        return 0;
    }
}
