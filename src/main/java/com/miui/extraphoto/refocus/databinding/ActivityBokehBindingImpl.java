/*
 * Concrete bokeh binding: it stores the BokehViewModel when the viewModel variable is set by id,
 * and passes zero local fields to ViewDataBinding.
 */
package com.miui.extraphoto.refocus.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.miui.extraphoto.refocus.BR;
import com.miui.extraphoto.refocus.viewmodel.BokehViewModel;

public class ActivityBokehBindingImpl extends ActivityBokehBinding {

    public ActivityBokehBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }

    /**
     * Any variable id other than BR.viewModel is turned down by returning false.
     */
    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (BR.viewModel == variableId) {
            setViewModel((BokehViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(BokehViewModel viewModel) {
        mViewModel = viewModel;
    }
}
