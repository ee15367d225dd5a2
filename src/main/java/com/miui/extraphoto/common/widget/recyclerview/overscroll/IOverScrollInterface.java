/*
 * Groups over-scroll contracts: a detachable decor exposing its view and state, an adapter
 * reporting whether its view is at either edge, and state codes.
 */
package com.miui.extraphoto.common.widget.recyclerview.overscroll;

import android.view.View;

public class IOverScrollInterface {
    public interface IOverScrollDecor {
        int getCurrentState();

        View getView();

        void detach();
    }

    public interface IOverScrollDecoratorAdapter {
        View getView();

        boolean isInAbsoluteStart();

        boolean isInAbsoluteEnd();
    }

    public interface IOverScrollState {
        /**
         * Each state is a distinct int from 0 to 3.
         */
        int STATE_BOUNCE_BACK = 3;
        int STATE_DRAG_END_SIDE = 2;
        int STATE_DRAG_START_SIDE = 1;
        int STATE_IDLE = 0;
    }
}
