package com.miui.extraphoto.common.mvvm;

/**
 * Marks the data source that a BaseViewModel creates.
 */
public interface BaseRepository {
}
