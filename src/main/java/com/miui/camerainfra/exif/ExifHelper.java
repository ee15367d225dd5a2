/*
 * Static helpers for the EXIF code: a factory that builds an ExifDump through a held creator, and
 * a stream close that swallows errors.
 */
package com.miui.camerainfra.exif;

import com.miui.camerainfra.exif.debug.AbExifDumpCreator;
import com.miui.camerainfra.exif.debug.ExifDump;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

public abstract class ExifHelper {
    private static final Charset ASCII = Charset.forName("US-ASCII");
    private static final DateFormat mDateTimeStampFormat =
            new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
    private static final DateTimeFormatter mMillisecondFormat =
            DateTimeFormatter.ofPattern("SSS");
    /**
     * Default creator, whose insertDumpPlugins supplies null; createExifDump delegates to whatever
     * this field holds.
     */
    private static AbExifDumpCreator dumpCreator = new AbExifDumpCreator() {
        @Override
        public ArrayList insertDumpPlugins() {
            return null;
        }
    };

    public static ExifDump createExifDump() {
        return dumpCreator != null ? dumpCreator.create() : null;
    }

    public static void closeQuietly(OutputStream os) {
        if (os != null) {
            try {
                os.flush();
            } catch (IOException ioe) {
            }
        }
        // Close sits in its own try, so it is still attempted after a failed flush; both
        // exceptions are dropped, and a null stream is a no-op.
        try {
            if (os != null) {
                os.close();
            }
        } catch (IOException ioe) {
        }
    }
}
