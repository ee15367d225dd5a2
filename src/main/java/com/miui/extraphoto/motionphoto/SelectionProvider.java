package com.miui.extraphoto.motionphoto;

public interface SelectionProvider {

    /**
     * Passing a listener registers the callback for suggested-frame selection changes.
     */
    void setSelectionListener(SelectionListener listener);

    interface SelectionListener {
        /**
         * @param firstIndex         first selected index
         * @param current            current selected index
         * @param isSelectionSuggest whether the selection is a suggested frame
         */
        void onSelectionSuggest(int firstIndex, int current, boolean isSelectionSuggest);
    }
}
