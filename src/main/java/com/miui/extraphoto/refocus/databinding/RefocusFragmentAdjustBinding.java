/*
 * Data-binding class for the adjust menu layout. It holds the fNumber TextView and the
 * HorizontalFNumberSlideView seekBar, both found by id in the root, plus the AdjustMenuViewModel
 * that the subclass stores.
 */
package com.miui.extraphoto.refocus.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.miui.extraphoto.refocus.R;
import com.miui.extraphoto.refocus.function.adjuest.viewmodel.AdjustMenuViewModel;
import com.miui.extraphoto.refocus.function.adjuest.widget.HorizontalFNumberSlideView;

/**
 * Binding of layout refocus_fragment_adjust (variable viewModel).
 */
public abstract class RefocusFragmentAdjustBinding extends ViewDataBinding {
    public final TextView fNumber;
    public final HorizontalFNumberSlideView seekBar;

    protected AdjustMenuViewModel mViewModel;

    /**
     * Either field is null if the root lacks its id.
     */
    protected RefocusFragmentAdjustBinding(Object bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
        fNumber = root.findViewById(R.id.f_number);
        seekBar = root.findViewById(R.id.seek_bar);
    }

    public abstract void setViewModel(AdjustMenuViewModel viewModel);

    public AdjustMenuViewModel getViewModel() {
        return mViewModel;
    }
}
