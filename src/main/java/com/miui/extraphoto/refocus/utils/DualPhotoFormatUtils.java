/*
 * Splits a dual-photo byte array into its origin image and its trailing depth data, using a
 * two-element separation array of the form [start of origin, start of depth]. When the metadata
 * gives both lengths, the separation is measured back from the end of the array. Otherwise the
 * bytes are scanned for JPEG markers. The array then drives decodeOriginBitmap, which reads [0,
 * 1), and getDeepData, which reads from [1] to the end.
 */
package com.miui.extraphoto.refocus.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.miui.extraphoto.refocus.model.DepthPhotoMetaData;

import java.util.ArrayList;
import java.util.List;

public abstract class DualPhotoFormatUtils {
    public static byte[] getDeepData(byte[] dualPhotoBytes, int[] separationArray) {
        // The depth data runs from separationArray[1] to the end; for example, a 1000-byte array
        // with [1] = 800 yields 200 bytes.
        byte[] deepData = new byte[dualPhotoBytes.length - separationArray[1]];
        System.arraycopy(dualPhotoBytes, separationArray[1], deepData, 0, deepData.length);
        return deepData;
    }

    public static Bitmap decodeOriginBitmap(byte[] dualPhotoBytes, int[] separationArray, BitmapFactory.Options options) {
        int offset = separationArray[0];
        // The decoded range is [1] - [0] bytes long; for example, [300, 800] decodes 500 bytes
        // starting at 300.
        return BitmapFactory.decodeByteArray(dualPhotoBytes, offset, separationArray[1] - offset, options);
    }

    public static int[] getDataSeparation(byte[] dualPhoto, DepthPhotoMetaData metaData) {
        int originDataLength = metaData.mOriginPhotoDataLength;
        int depthDataLength = metaData.mDepthDataLength;
        // If either length is zero or negative, the metadata is ignored and the marker scan is
        // used instead.
        if (originDataLength > 0 && depthDataLength > 0) {
            // [start of origin photo, start of depth data]
            int[] indexArray = new int[2];
            // Example: 1000 bytes in total, with 200 bytes of depth and 500 bytes of origin, gives
            // [300, 800].
            indexArray[0] = (dualPhoto.length - depthDataLength) - originDataLength;
            indexArray[1] = dualPhoto.length - depthDataLength;
            return indexArray;
        }
        return getDataSeparation(dualPhoto);
    }

    // Scans for JPEG end markers (FF D9) to locate the boundaries between the embedded images.
    static int[] getDataSeparation(byte[] data) {
        List<Integer> start = new ArrayList<>();
        int length = data.length;
        long st = System.currentTimeMillis();
        for (int i = 0; i < length; i++) {
            // An end marker (FF D9) counts as the first boundary only when the next image's start
            // marker (FF D8) follows it directly, and the index of that FF D8 is recorded.
            if (isEqual(data, i, 255, 217)) {
                if (start.size() == 0) {
                    int index = i + 2;
                    if (isEqual(data, index, 255, 216)) {
                        Log.d("DualPhotoFormatUtils", "find end : " + i + "1");
                        start.add(Integer.valueOf(index));
                    }
                } else {
                    Log.d("DualPhotoFormatUtils", "find end : " + i + "1");
                    // After the first boundary, every later end marker replaces the second entry
                    // with the position just after it.
                    if (start.size() == 2) {
                        start.remove(1);
                    }
                    int nextStart = i + 2;
                    start.add(Integer.valueOf(nextStart));
                    // When a start marker directly follows a later end marker, the second entry
                    // becomes i + 4 and the scan stops.
                    if (isEqual(data, nextStart, 255, 216)) {
                        start.set(1, Integer.valueOf(i + 4));
                        break;
                    }
                }
            }
        }
        Log.d("DualPhotoFormatUtils", "search coast " + (System.currentTimeMillis() - st));
        // Unless both entries were found, the result is null; this happens, for example, when no
        // end marker is followed by a start marker.
        if (start.size() != 2) {
            return null;
        }
        int[] boundaries = new int[start.size()];
        for (int i = 0; i < boundaries.length; i++) {
            boundaries[i] = start.get(i).intValue();
        }
        return boundaries;
    }

    private static boolean isEqual(byte[] data, int offset, int byte1, int byte2) {
        int offset2 = offset + 1;
        // Returns false when the second byte would fall past the end, so probes near the tail
        // never index out of range.
        if (offset2 >= data.length) {
            return false;
        }
        return isEqual(data, offset, byte1) && isEqual(data, offset2, byte2);
    }

    private static boolean isEqual(byte[] data, int offset, int byte1) {
        if (offset >= data.length) {
            return false;
        }
        // The byte is masked to 0-255, because Java bytes are signed and 255 would otherwise never
        // match.
        return (data[offset] & 0xff) == byte1;
    }
}
