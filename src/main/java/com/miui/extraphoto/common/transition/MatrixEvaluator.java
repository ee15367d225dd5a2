/*
 * Animates a Matrix by blending each of its nine entries linearly between the start and end
 * matrices.
 */
package com.miui.extraphoto.common.transition;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

public class MatrixEvaluator implements TypeEvaluator<Matrix> {
    /**
     * These scratch buffers and the result matrix are reused on every evaluate call.
     */
    private float[] mTempStartValues = new float[9];
    private float[] mTempEndValues = new float[9];
    private Matrix mTempMatrix = new Matrix();

    @Override
    public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
        startValue.getValues(mTempStartValues);
        endValue.getValues(mTempEndValues);
        for (int i = 0; i < 9; i++) {
            float diff = mTempEndValues[i] - mTempStartValues[i];
            // For example, a start entry of 1, an end entry of 3 and a fraction of 0.25 give 1 +
            // 0.25 × 2 = 1.5.
            mTempEndValues[i] = mTempStartValues[i] + (fraction * diff);
        }
        mTempMatrix.setValues(mTempEndValues);
        // The same Matrix object is returned each time, and the next call overwrites it.
        return mTempMatrix;
    }
}
