/*
 * Owns one RefocusData made with the repository; the getter returns that same object each time, so
 * all writers share it.
 */
package com.miui.extraphoto.refocus.function.adjuest.model;

import com.miui.extraphoto.common.mvvm.BaseRepository;

public final class AdjustMenuRepository implements BaseRepository {

    private final RefocusData refocusData = new RefocusData();

    public final RefocusData getRefocusData() {
        return refocusData;
    }


}
