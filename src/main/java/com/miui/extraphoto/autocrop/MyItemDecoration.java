/*
 * Gives item offsets for a two-column StaggeredGridLayoutManager. The outer edge of each column
 * gets the border spacing, the inner edge gets the item spacing, and every item except positions 0
 * and 1 gets the top spacing. For example, with border 16 and item 8, the gap between columns is
 * 16, the same as each screen edge. Under any other layout manager spanCount stays 0, so the
 * outRect keeps the values set by the base class.
 */
package com.miui.extraphoto.autocrop;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class MyItemDecoration extends RecyclerView.ItemDecoration {

    private int mSpanToBorder;
    private int mSpanToItem;
    private int mSpanToTop;

    /**
     * 传入自定义的Item间距
     * @param spanToBorder 放入Item距离屏幕边缘的相间距
     * @param spanToItem 放入同一行的Item间的间距
     * @param spanToTop 距离之上Item的间距
     */
    public MyItemDecoration(int spanToBorder, int spanToItem,int spanToTop) {
        mSpanToBorder = spanToBorder;
        mSpanToItem = spanToItem;
        mSpanToTop = spanToTop;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base call sets every side of outRect to zero, so sides that are not assigned below
        // stay zero.
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        int spanCount = 0;
        if ((adapter == null) || (layoutManager == null)) {
            return;
        }
        int spanIndex = 0;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            spanCount = ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
            //判断当前位置列号，0开始，奇数为右列，偶数为左列
            spanIndex = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        }
        int count = adapter.getItemCount();
        // This is the number of attached children, not an adapter position; it is only logged.
        int count2 = layoutManager.getChildCount();
        Log.d("MyItemDecoration","SpaceViewItemLine--count--" + count + "-----" + count2 + "---索引--" + position + "---" + spanIndex);
        // Offsets are applied only for exactly two spans; any other span count leaves the zero
        // offsets in place.
        if (position < count && spanCount == 2) {
            // A span index of -1 means the child has no column yet, so its offsets stay zero.
            if (spanIndex != -1) {
                if (spanIndex % 2 == 0) {
                    //偶数（左边一列）需要设置左和右，右边间距为 mSpanToItem
                    outRect.left = mSpanToBorder;
                    outRect.right = mSpanToItem;
                } else {
                    //奇数（右边一列）需要设置左和右，左边间距为 mSpanToItem
                    outRect.left = mSpanToItem;
                    outRect.right = mSpanToBorder;
                }
                if (position == 0 || position == 1) //第一行（位置0或1）顶部间距为0
                    outRect.top = 0;
                else
                    outRect.top = mSpanToTop; //设置间距
            }
            Log.d("MyItemDecoration","SpaceViewItemLine--间距--" + spanIndex + "----" + outRect.left + "-----" + outRect.right);

        }
    }
}
