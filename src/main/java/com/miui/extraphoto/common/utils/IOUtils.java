/*
 * Stream helpers that read a whole file or stream into bytes or a string, write bytes to a file,
 * and close resources quietly. Every read and write method closes the streams it uses in a finally
 * block, including the stream the caller passed in, so the caller gives up that stream. Failures
 * are printed or logged and show up as a null result or a silent return, never as an exception.
 * close is the shared step that every other method ends with.
 */
package com.miui.extraphoto.common.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
    /**
     * A null resource is only logged at debug level, and close errors are logged as warnings, so
     * callers can call this freely in finally blocks.
     */
    public static void close(String tag, Closeable res) {
        try {
            if (res != null) {
                res.close();
            } else {
                Log.d(tag, "res is null");
            }
        } catch (IOException e) {
            Log.w(tag, e);
        }
    }

    public static byte[] getFileBytes(String tag, File file) {
        FileInputStream is = null;
        BufferedInputStream bis = null;
        byte[] data = null;
        try {
            is = new FileInputStream(file);
            bis = new BufferedInputStream(is);
            // The array is allocated only after the file opens, so FileNotFoundException leaves
            // data null; other IO errors reset it to null explicitly.
            data = new byte[(int) file.length()];
            bis.read(data);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        } finally {
            close(tag, is);
            // Both the raw stream and its buffered wrapper are closed, the raw one first.
            close(tag, bis);
        }
        return data;
    }

    /**
     * Closes the caller's stream as well as the wrapper, so is cannot be reused afterwards.
     * Returns null if reading fails.
     */
    public static byte[] readInputStreamBytes(String tag, InputStream is) {
        BufferedInputStream bis = null;
        byte[] data = null;
        try {
            bis = new BufferedInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Bytes are copied in chunks of up to 1024 bytes until read returns -1, so the stream
            // length need not be known in advance.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = bis.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            data = baos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(tag, is);
            close(tag, bis);
        }
        return data;
    }

    public static String readInputStreamToString(String tag, InputStream is) {
        // Defaults the charset to UTF-8.
        return readInputStreamToString(tag, is, "UTF-8");
    }

    /**
     * Reads is directly without buffering and always closes it. A read error or an unsupported
     * encoding name (an IOException) gives null.
     */
    public static String readInputStreamToString(String tag, InputStream is, String enc) {
        String str = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            str = baos.toString(enc);
        } catch (IOException e) {
            Log.e(tag, "", e);
        } finally {
            close(tag, is);
            close(tag, baos);
        }
        return str;
    }

    /**
     * Overwrites any existing file. The parent directory must exist, and failures are only
     * printed, so callers cannot tell whether the write happened.
     */
    public static void writeByteToFile(String tag, File file, byte[] data) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(data);
            os.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            close(tag, os);
        }
    }
}
