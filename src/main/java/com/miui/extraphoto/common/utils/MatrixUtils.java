/*
 * Matrix helpers that build a new inverse matrix and map point arrays into a fresh array.
 */
package com.miui.extraphoto.common.utils;

import android.graphics.Matrix;

public abstract class MatrixUtils {
    private static final float[] mMatrixValues = new float[9];

    public static Matrix inverseMatrix(Matrix matrix) {
        if (matrix == null) {
            return null;
        } else {
            Matrix result = new Matrix();
            matrix.invert(result);
            return result;
        }
    }

    /**
     * Null or empty points give null; a null matrix returns the same points array, not a copy.
     */
    public static float[] mapPoints(float[] points, Matrix m) {
        if (points == null || points.length == 0) {
            return null;
        } else if (m == null) {
            return points;
        }

        float[] result = new float[points.length];
        m.mapPoints(result, points);
        return result;
    }
}
