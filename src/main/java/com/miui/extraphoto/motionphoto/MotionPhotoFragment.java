/*
 * Base fragment for motion photo screens; its touch and back hooks return false until a subclass
 * overrides them.
 */
package com.miui.extraphoto.motionphoto;

import android.content.Context;
import android.view.MotionEvent;

import miuix.appcompat.app.Fragment;

public abstract class MotionPhotoFragment extends Fragment {

    protected ViewInterface mViewInterface;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement ViewInterface fails here with a ClassCastException.
        mViewInterface = (ViewInterface) context;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onBackPressed() {
        return false;
    }

    public abstract void onActivityFinish();

}
