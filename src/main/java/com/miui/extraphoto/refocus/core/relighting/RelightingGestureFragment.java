/*
 * Connects the relighting gesture view to the operating fragment. Touches from the view are
 * converted from view to bitmap coordinates before they become the light source. Positions sent in
 * through setPosition go the other way, from bitmap to view, together with the image display rect.
 * The view starts hidden, and notifyGestureVisibility shows or hides it.
 */
package com.miui.extraphoto.refocus.core.relighting;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.extraphoto.refocus.DualPhotoGestureFragment;

public class RelightingGestureFragment extends DualPhotoGestureFragment<RelightingOperatingFragment> {
    private RelightingGestureView mGestureView;

    @Override
    public View onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built in code rather than inflated from a layout.
        return new RelightingGestureView(getAppCompatActivity());
    }

    /**
     * Scratch arrays reused on every call and converted in place by the coordinate provider.
     */
    private float[] mPositionCenter = new float[2];
    private float[] mPositionCurrent = new float[2];
    private float[] mPoint = new float[2];
    private RectF mRectF = new RectF();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mGestureView = (RelightingGestureView) view;
        // Stays hidden until notifyGestureVisibility(true) is called.
        mGestureView.setVisibility(View.GONE);
        mGestureView.setPositionChangeListener(mPositionChangeListener);
    }

    private RelightingGestureView.OnPositionChangeListener mPositionChangeListener = new RelightingGestureView.OnPositionChangeListener() {
        @Override
        public void onDown() {
            mOperatingFragment.onGestureDown();
        }

        @Override
        public void onUp() {
            mOperatingFragment.onGestureUp();
        }

        @Override
        public void onPositionChange(float x, float y) {
            mPoint[0] = x;
            mPoint[1] = y;
            // Overwrites mPoint with bitmap coordinates, which are then passed on as the light
            // source.
            mCoordinateProvider.convertPointFromViewToBitmap(mPoint);
            mOperatingFragment.setLightSource(mPoint[0], mPoint[1]);
        }
    };

    /**
     * Needs onViewCreated to have run first, since it writes to mGestureView. The display rect is
     * refreshed on each call, so the view follows the current image placement.
     */
    public void setPosition(float centerX, float centerY, float currentX, float currentY) {
        mPositionCenter[0] = centerX;
        mPositionCenter[1] = centerY;
        mPositionCurrent[0] = currentX;
        mPositionCurrent[1] = currentY;
        mCoordinateProvider.convertPointFromBitmapToView(mPositionCenter);
        mCoordinateProvider.convertPointFromBitmapToView(mPositionCurrent);
        mCoordinateProvider.getImageDisplayRect(mRectF);
        mGestureView.setImageDisplayRect(mRectF);
        mGestureView.setPosition(mPositionCenter[0], mPositionCenter[1], mPositionCurrent[0], mPositionCurrent[1]);
    }

    public void notifyGestureVisibility(boolean visible) {
        mGestureView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
