package com.miui.extraphoto.refocus.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Layout of a dual photo buffer: the display JPEG is [0, positions[0]), the origin JPEG is
 * [positions[0], positions[1]), and the depth data is [positions[1], end).
 */
class DualPhotoFormatUtils {
    private static final String TAG = "DualPhotoFormatUtils";

    /**
     * Get depth data, which runs from the second separation position to the end of the buffer.
     *
     * @param imageBuffers All data of image.
     * @param positions    [0] DualPhoto orig picture start position [1] DualPhoto depth data start position
     * @return depth data
     */
    static byte[] getDeepData(byte[] imageBuffers, int[] positions) {
        // Example: a 1000 byte buffer with positions[1] = 800 gives 200 bytes of depth data.
        byte[] deepDatas = new byte[imageBuffers.length - positions[1]];
        System.arraycopy(imageBuffers, positions[1], deepDatas, 0, deepDatas.length);
        return deepDatas;
    }

    /**
     * Parse the Bitmap from the data.
     *
     * @param data  All data of image.
     * @param start Separation positions in the data; [0] is the end of the display picture.
     * @param opts  Parameters of decode.
     * @return The display picture at the start of the data.
     */
    static Bitmap decodeUserDisplayBitmap(byte[] data, int[] start, BitmapFactory.Options opts) {
        Bitmap img = BitmapFactory.decodeByteArray(data, 0, start[0], opts);
        return img;
    }

    static Bitmap decodeOriginBitmap(byte[] data, int[] start, BitmapFactory.Options opts) {
        // Example: with start = {500, 800}, bytes 500 to 799 are decoded, a length of 300.
        return BitmapFactory.decodeByteArray(data, start[0], start[1] - start[0], opts);
    }

    /**
     * Only start[0] is used. The stream must be positioned at the start of the file.
     */
    static Bitmap decodeOriginBitmap(InputStream is, int[] start, BitmapFactory.Options opts) throws IOException {
        is.skip(start[0]);
        return BitmapFactory.decodeStream(is, null, opts);
    }

    /**
     * Compute the separation positions from the lengths in the metadata, or search the data
     * for them when the lengths are not set or do not fit the data.
     *
     * @param imageBuffers Image data.
     * @param metaData     Metadata of dual photo.
     * @return Find the result of the position.
     */
    static int[] getDataSeparation(byte[] imageBuffers, DualPhotoMetaData metaData) {
        final int originPhotoDataLength = metaData.mOriginPhotoDataLength;
        final int deepDataLength = metaData.mDepthDataLength;
        // The long sum keeps two large lengths from overflowing int and passing the check.
        // Example: a buffer of 1000 with origin 300 and depth 200 gives {500, 800}. Unset or
        // non-fitting lengths fall back to scanning.
        if (originPhotoDataLength > 0 && deepDataLength > 0
                && (long) originPhotoDataLength + deepDataLength <= imageBuffers.length) {
            int[] result = new int[2];
            result[1] = imageBuffers.length - deepDataLength;
            result[0] = result[1] - originPhotoDataLength;
            return result;
        }
        return getDataSeparation(imageBuffers);
    }

    /**
     * Search the data for the JPEG end markers that separate its parts.
     *
     * @param imageBuffers Image data.
     * @return Find an array of start indices.
     */
    static int[] getDataSeparation(byte[] imageBuffers) {
        List<Integer> positions = new ArrayList<>();
        int maxLength = imageBuffers.length;
        long coast = System.currentTimeMillis();
        for (int i = 0; i < maxLength; i++) {
            if (isEqual(imageBuffers, i, 0xFF, 0xD9)) {
                if (positions.size() == 0) {
                    if (isEqual(imageBuffers, i + 2, 0xFF, 0xD8)) {
                        Log.d(TAG, "find end : " + i + "1");
                        positions.add(i + 2);
                    }
                } else {
                    Log.d(TAG, "find end : " + i + "1");
                    if (positions.size() == 2) {
                        positions.remove(1);
                    }
                    positions.add(i + 2);
                    if (isEqual(imageBuffers, i + 2, 0xFF, 0xD8)) {
                        positions.set(1, i + 4);
                        break;
                    }
                }
            }
        }
        final long afterSearch = System.currentTimeMillis();
        Log.d(TAG, "search coast " + (afterSearch - coast));
        if (positions.size() != 2) {
            return null;
        } else {
            int[] result = new int[positions.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = positions.get(i);
            }
            return result;
        }
    }

    private static boolean isEqual(byte[] imageBuffers, int index, int first_mark, int second_mark) {
        // The bounds check means probes at i + 2 near the end of the buffer return false instead
        // of throwing.
        if (index + 1 >= imageBuffers.length) {
            return false;
        }
        return isEqual(imageBuffers, index, first_mark)
                && isEqual(imageBuffers, index + 1, second_mark);
    }

    private static boolean isEqual(byte[] imageBuffers, int index, int id) {
        if (index >= imageBuffers.length) {
            return false;
        }
        // Java bytes are signed, so 0xFF reads as -1 until it is masked.
        int current = imageBuffers[index];//Because byte value is signed
        current = current & 0xFF;// binary 'and' to get the right binary
        return current == id;
    }
}
