/*
 * Turns a single tap on the refocus gesture overlay into a focus point on the image. The fragment
 * inflates an AdjustGestureView and listens for its taps. Each tap is converted from view to
 * bitmap coordinates and then passed to the operating fragment through setFocusPoint.
 */
package com.miui.extraphoto.refocus.core.adjuest;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.extraphoto.refocus.DualPhotoGestureFragment;

public class AdjustGestureFragment extends DualPhotoGestureFragment<AdjustOperatingFragment> {

    private static final String TAG = "AdjustGestureFragment";

    /**
     * Reused buffer holding x then y. It is passed to the converter and read back afterwards, so
     * it holds view coordinates before that call and bitmap coordinates after it.
     */
    private float[] mPoint = new float[2];

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new AdjustGestureView(getAppCompatActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AdjustGestureView gestureView = (AdjustGestureView) view;
        gestureView.setPointClickListener(mPointClickListener);
    }

    private AdjustGestureView.OnPointClickListener mPointClickListener = new AdjustGestureView.OnPointClickListener() {
        @Override
        public void onPointClick(float x, float y) {
            mPoint[0] = x;
            mPoint[1] = y;
            mCoordinateProvider.convertPointFromViewToBitmap(mPoint);
            Log.d(TAG,String.format("point click on bitmap x : %f y : %f",mPoint[0],mPoint[1]));
            mOperatingFragment.setFocusPoint(mPoint[0],mPoint[1]);
        }
    };
}
