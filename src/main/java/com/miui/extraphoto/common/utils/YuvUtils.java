package com.miui.extraphoto.common.utils;

/**
 * Utilities for YUV plane data.
 */
public class YuvUtils {
    /**
     * Merge U and V array to NV form
     *
     * @param u     U array
     * @param v     V array
     * @param cache cache
     * @return interleaved array, or null if the inputs are invalid
     */
    public static byte[] mergeUv(byte[] u, byte[] v, byte[] cache) {
        // Null inputs, or U and V of different lengths, give null rather than an exception.
        if (u == null || v == null || u.length != v.length) {
            return null;
        }
        byte[] result;
        int count = u.length * 2;
        // A cache longer than needed is reused as is. Bytes past 2 * u.length keep their old
        // content.
        if (cache != null && cache.length >= count) {
            result = cache;
        } else {
            result = new byte[count];
        }
        int index = 0;
        // Interleaves U first, then V: u = {1, 2} and v = {3, 4} give {1, 3, 2, 4}.
        for (int i = 0; i < count; i += 2) {
            result[i] = u[index];
            result[i + 1] = v[index];
            index++;
        }
        return result;
    }

    /**
     * Split U V array from inUV
     *
     * @param inUV inUV array
     * @param u    output array 1
     * @param v    output array 2
     */
    public static void splitUv(byte[] inUV, byte[] u, byte[] v) {
        // Invalid inputs return silently and leave u and v unchanged. inUV may be longer than
        // needed; only its first 2 * u.length bytes are read.
        if (u == null || v == null || inUV == null || u.length != v.length || inUV.length < u.length * 2) {
            return;
        }
        int index = 0;
        int count = u.length * 2;
        for (int i = 0; i < count; i += 2) {
            u[index] = inUV[i];
            v[index] = inUV[i + 1];
            index++;
        }
    }

    /**
     * Rotate YUV Image
     *
     * @param data        array containing yuv data
     * @param width       image width
     * @param height      image height
     * @param orientation EXIF orientation value
     * @param revertWH    revert width and height to support rotation
     * @param cache       cache
     */
    public static void rotateYuv(byte[] data, int width, int height, int orientation, boolean revertWH, byte[] cache) {

        // Only the Y plane, width * height bytes, is transformed. The output is built in a
        // separate buffer because each position reads from a different source position, and is
        // then copied back over the Y plane of data.
        byte[] result;
        if (cache != null && cache.length >= width * height) {
            result = cache;
        } else {
            result = new byte[width * height];
        }
        // Rotate Y plane
        int index = 0;
        // When revertWH is set, negating the orientation selects the inverse transform.
        // Orientations 0 and 1, and any value without a case, leave data untouched.
        switch (revertWH ? (-orientation) : orientation) {
            case 0:
            case 1:
                break;
            // Mirrors and the 180 turn are their own inverses, so the negated values share the
            // forward code.
            case -2:
            case 2:
                // mirror horizontally
                for (int i = 0; i < height; i++) {
                    int start = width * i;
                    for (int j = width - 1; j >= 0; j--) {
                        result[index++] = data[start + j];
                    }
                }
                System.arraycopy(result, 0, data, 0, width * height);
                break;
            case -3:
            case 3:
                // rotate 180
                for (int i = height - 1; i >= 0; i--) {
                    int start = width * i;
                    for (int j = width - 1; j >= 0; j--) {
                        result[index++] = data[start + j];
                    }
                }
                System.arraycopy(result, 0, data, 0, width * height);
                break;
            case -4:
            case 4:
                // mirror vertically
                for (int i = height - 1; i >= 0; i--) {
                    int start = width * i;
                    for (int j = 0; j < width; j++) {
                        result[index++] = data[start + j];
                    }
                }
                System.arraycopy(result, 0, data, 0, width * height);
                break;
            // Falls through into case 5 after the swap, because transpose is its own inverse.
            case -5: {
                // reverted: width and height describe the rotated image
                int temp = width;
                width = height;
                height = temp;
            }
            // Output rows are height bytes long: with width 3 and height 2, rows abc/def become
            // ad/be/cf.
            case 5:
                // transpose
                for (int i = 0; i < width; i++) {
                    for (int j = 0; j < height; j++) {
                        result[index++] = data[j * width + i];
                    }
                }
                System.arraycopy(result, 0, data, 0, width * height);
                break;
            // A clockwise turn undoes rotate 90 anticlockwise (8), so -8 swaps the sizes and falls
            // through into case 6.
            case -8: {
                // reverted: width and height describe the rotated image
                int temp = width;
                width = height;
                height = temp;
            }
            case 6:
                // rotate 90 clockwise
                for (int i = 0; i < width; i++) {
                    for (int j = height - 1; j >= 0; j--) {
                        result[index++] = data[j * width + i];
                    }
                }
                System.arraycopy(result, 0, data, 0, width * height);
                break;
            // Falls through into case 7 after the swap, because transverse is its own inverse.
            case -7: {
                // reverted: width and height describe the rotated image
                int temp = width;
                width = height;
                height = temp;
            }
            case 7:
                // transverse
                for (int i = width - 1; i >= 0; i--) {
                    for (int j = height - 1; j >= 0; j--) {
                        result[index++] = data[j * width + i];
                    }
                }
                System.arraycopy(result, 0, data, 0, width * height);
                break;
            // An anticlockwise turn undoes rotate 90 clockwise (6), so -6 swaps the sizes and
            // falls through into case 8.
            case -6: {
                // reverted: width and height describe the rotated image
                int temp = width;
                width = height;
                height = temp;
            }
            case 8:
                // rotate 90 anticlockwise
                for (int i = width - 1; i >= 0; i--) {
                    for (int j = 0; j < height; j++) {
                        result[index++] = data[j * width + i];
                    }
                }
                System.arraycopy(result, 0, data, 0, width * height);
                break;
        }

    }
}
