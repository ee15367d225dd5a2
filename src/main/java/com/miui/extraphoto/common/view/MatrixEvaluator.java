/*
 * Blends two matrices entry by entry for a given animation fraction, reusing the same scratch
 * arrays and result matrix on every call.
 */
package com.miui.extraphoto.common.view;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

/**
 * TypeEvaluator for Matrix that interpolates each of the nine matrix values linearly.
 */
public class MatrixEvaluator implements TypeEvaluator<Matrix> {
    private float[] mTempStartValues = new float[9];
    private float[] mTempEndValues = new float[9];
    /**
     * evaluate returns this same instance each time and overwrites it on the next call, so a
     * caller that keeps a result must copy it.
     */
    private Matrix mTempMatrix = new Matrix();

    @Override
    public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
        startValue.getValues(mTempStartValues);
        endValue.getValues(mTempEndValues);
        for (int i = 0; i < 9; i++) {
            float diff = mTempEndValues[i] - mTempStartValues[i];
            // The end buffer is reused for the output; for example, start 1, end 3 and fraction
            // 0.25 give 1 + 0.25 × 2 = 1.5.
            mTempEndValues[i] = mTempStartValues[i] + (fraction * diff);
        }
        mTempMatrix.setValues(mTempEndValues);
        return mTempMatrix;
    }
}
