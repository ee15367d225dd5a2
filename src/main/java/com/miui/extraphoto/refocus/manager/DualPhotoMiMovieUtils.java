/*
 * Gives portrait images a letterbox look with a 2.39:1 aspect ratio. getImagingSize works out the
 * even-sized band to keep along the longer side. Two fill routines then blacken what lies outside
 * that band, one for a mutable Bitmap and one for planar Y, U and V byte arrays. The kept band is
 * centred, and any odd leftover pixel goes to the right or bottom strip.
 */
package com.miui.extraphoto.refocus.manager;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

public class DualPhotoMiMovieUtils {
    /**
     * Width-to-height ratio of the kept band along the longer side.
     */
    private static final float MI_MOVIE_ASPECT_RATIO = (float) 2.39;

    /**
     * Use mi movie aspect to compute
     * make sure the width and height is even
     */
    public static Point getImagingSize(int width, int height) {
        // Keeps the longer side and divides it by 2.39 for the other side, rounding down to an
        // even number. Both 1080x1920 and 1920x1080 give 802 for the shorter side (1920 / 2.39 =
        // 803.3, truncated to 803, then 802).
        int miWidth;
        int miHeight;

        if (width < height) {
            miWidth = (int) (height / MI_MOVIE_ASPECT_RATIO);
            miWidth = miWidth - miWidth % 2;
            miHeight = height;
        } else {
            miWidth = width;
            miHeight = (int) (width / MI_MOVIE_ASPECT_RATIO);
            miHeight = miHeight - miHeight % 2;
        }
        return new Point(miWidth, miHeight);
    }

    /**
     * Fill border of rgb data To draw black border for mi movie
     * the bitmap must be mutable
     */
    public static void fillBlackBorderForBitmap(Bitmap data) {
        // Writes black with setPixel one pixel at a time, so the bitmap must be mutable.
        int width = data.getWidth();
        int height = data.getHeight();

        Point size = getImagingSize(width, height);
        int blackWidth = size.x;
        int blackHeight = size.y;

        if (width < height) {
            // For 1080x1920 the kept width is 802, so the border is (1080 - 802) / 2 = 139.
            // Columns 0 to 138 become black.
            int horizontalBorder = (width - blackWidth) / 2;
            // left
            for (int index = 0; index < height; index++) {
                for (int x = 0; x < horizontalBorder; x++) {
                    data.setPixel(x, index, Color.BLACK);
                }
            }
            // right
            for (int index = 0; index < height; index++) {
                // Starts right after the kept band and runs to the edge, so it also takes the odd
                // leftover column; for 1080 wide that is columns 941 to 1079.
                for (int x = horizontalBorder + blackWidth; x < width; x++) {
                    data.setPixel(x, index, Color.BLACK);
                }
            }
        } else {
            // Same centring along the height: 1920x1080 keeps 802 rows and blackens 139 rows at
            // the top and 139 at the bottom.
            int verticalBorder = (height - blackHeight) / 2;
            // top
            for (int index = 0; index < verticalBorder; index++) {
                for (int x = 0; x < width; x++) {
                    data.setPixel(x, index, Color.BLACK);
                }
            }
            // bottom
            for (int index = verticalBorder + blackHeight; index < height; index++) {
                for (int x = 0; x < width; x++) {
                    data.setPixel(x, index, Color.BLACK);
                }
            }
        }
    }

    /**
     * Fill the border of y,u,v data To draw black border for mi movie
     */
    public static void fillBlackBorderForYuvData(byte[] y, byte[] u, byte[] v, int width, int height) {
        // 0x10 luma with 0x80 chroma is black in limited-range YUV. The U and V planes are taken
        // at half width and half height, as in 4:2:0, and each plane works out its own band from
        // its own size.
        fillBlackBorder(y, width, height, (byte) 0x10);
        fillBlackBorder(u, width / 2, height / 2, (byte) 0x80);
        fillBlackBorder(v, width / 2, height / 2, (byte) 0x80);
    }

    /**
     * The data must be a row-major width*height plane with no row padding; row r starts at index
     * r*width.
     */
    private static void fillBlackBorder(byte[] data, int width, int height, byte defaultValue) {
        Point size = getImagingSize(width, height);
        int blackWidth = size.x;
        int blackHeight = size.y;

        if (width < height) {
            int horizontalBorder = (width - blackWidth) / 2;
            // left
            for (int index = 0; index < height; index++) {
                int rowStart = index * width;
                for (int x = rowStart; x < rowStart + horizontalBorder; x++) {
                    data[x] = defaultValue;
                }
            }
            // right
            for (int index = 0; index < height; index++) {
                int rowStart = index * width + horizontalBorder + blackWidth;
                // The count width - blackWidth - horizontalBorder reaches the end of the row. For
                // 1080 wide that is 1080 - 802 - 139 = 139 bytes.
                for (int x = rowStart; x < rowStart + width - blackWidth - horizontalBorder; x++) {
                    data[x] = defaultValue;
                }
            }
        } else {
            int verticalBorder = (height - blackHeight) / 2;
            // top
            for (int index = 0; index < verticalBorder; index++) {
                int rowStart = index * width;
                for (int x = rowStart; x < rowStart + width; x++) {
                    data[x] = defaultValue;
                }
            }
            // bottom
            for (int index = verticalBorder + blackHeight; index < height; index++) {
                int rowStart = index * width;
                for (int x = rowStart; x < rowStart + width; x++) {
                    data[x] = defaultValue;
                }
            }
        }
    }
}
