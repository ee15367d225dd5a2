/*
 * Click callback that receives the RecyclerView, the clicked view and its position, and returns a
 * boolean.
 */
package com.miui.extraphoto.common.widget.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemClickListener {
    boolean OnItemClick(RecyclerView recyclerView, View view, int position);
}
