/*
 * Static helpers for the document photo flow. They check whether a content Uri can be queried,
 * build a matrix that scales and rotates a bitmap into positive coordinates, and map a stored
 * string to a DocumentProcess enhance type. They also convert an eight-float point array to and
 * from a comma-separated string; these two methods are each other's inverse.
 */
package com.miui.extraphoto.docphoto;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.extraphoto.common.utils.ImageUtils;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess;

public abstract class Util {
    public static boolean isUriValid(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        boolean result;
        try {
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            // The Uri counts as valid when the query returns any cursor. A null cursor, or any
            // exception thrown by the query, gives false.
            result = cursor != null;
            if (cursor != null) {
                cursor.close();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static Matrix getDelegateBitmapMatrix(int width, int height, float scale, int orientation) {
        int degree = ImageUtils.getDegreeByOrientation(orientation);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Rotating about the origin can move the image into negative coordinates, so its mapped
        // bounds are shifted back to the origin. For example, width 100, height 50, scale 1 and 90
        // degrees map to (-50,0,0,100), and the translate adds 50 to x.
        matrix.postRotate(degree);
        RectF temp = new RectF(0, 0, width, height);
        RectF target = new RectF();
        matrix.mapRect(target, temp);
        matrix.postTranslate(-target.left, -target.top);
        return matrix;
    }

    public static DocumentProcess.EnhanceType convertToEnhanceType(String enhanceType) {
        if (enhanceType != null) {
            if (TextUtils.equals(enhanceType, DocumentProcess.EnhanceType.RAW.toString())) {
                return DocumentProcess.EnhanceType.RAW;
            } else if (TextUtils.equals(enhanceType, DocumentProcess.EnhanceType.BIN.toString())) {
                return DocumentProcess.EnhanceType.BIN;
            } else if (TextUtils.equals(enhanceType, DocumentProcess.EnhanceType.COLOR.toString())) {
                return DocumentProcess.EnhanceType.COLOR;
            } else if (TextUtils.equals(enhanceType, DocumentProcess.EnhanceType.GRAY.toString())) {
                return DocumentProcess.EnhanceType.GRAY;
            }
        }
        // A null or unrecognized string falls back to RAW.
        return DocumentProcess.EnhanceType.RAW;
    }

    public static String convertToString(float[] points) {
        // Only an array of exactly eight values is encoded; anything else gives null.
        if (points == null || points.length != 8) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (float point : points) {
            sb.append(point);
            sb.append(",");
        }
        // Drops the trailing comma, so eight values give seven separators, for example
        // "1.0,2.0,...,8.0".
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    public static float[] convertToPoints(String pointsStr) {
        if (TextUtils.isEmpty(pointsStr)) {
            return null;
        }
        String[] split = pointsStr.split(",");
        // String.split drops trailing empty strings, so "1,2,3,4,5,6,7,8," still yields eight
        // parts. Any other count, or any part that fails to parse, gives null.
        if (split.length != 8) {
            return null;
        }
        float[] points = new float[8];
        for (int i = 0; i < split.length; i++) {
            try {
                points[i] = Float.parseFloat(split[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return points;
    }
}
