/*
 * Appends timestamped log lines, with any throwable's stack trace, to one file opened on first use
 * and kept open for the life of the process. Every level method funnels into a single synchronized
 * writer, so lines from different threads never interleave and the shared date format is used by
 * one thread at a time.
 */
package com.android.camera.log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends each log line to camera.log in the process's temporary folder (the app's cache folder
 * on a device).
 */
public abstract class FileLogger {
    private static final String TAG = "FileLogger";
    /**
     * SimpleDateFormat isn't thread-safe; the lock on write guards it.
     */
    private static final SimpleDateFormat FORMAT =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    private static PrintWriter sWriter;

    private static synchronized void write(String level, String tag, String msg, Throwable tr) {
        try {
            if (sWriter == null) {
                // Append mode keeps lines from earlier runs.
                sWriter = new PrintWriter(new FileWriter(
                        new File(System.getProperty("java.io.tmpdir"), "camera.log"), true));
            }
            sWriter.println(FORMAT.format(new Date()) + " " + level + "/" + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(sWriter);
            }
            // Flushed per line, since the writer is never closed.
            sWriter.flush();
        } catch (IOException e) {
            // A failed open leaves sWriter null, so the next call tries again.
            android.util.Log.w(TAG, "write", e);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        write("I", tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        write("D", tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable tr) {
        write("D", tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        write("W", tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        write("W", tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        write("E", tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        write("E", tag, msg, tr);
    }
}
