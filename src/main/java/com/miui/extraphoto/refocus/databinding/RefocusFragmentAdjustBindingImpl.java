/*
 * Concrete adjust-menu binding: setVariable accepts only BR.viewModel, casts it to
 * AdjustMenuViewModel and stores it, and returns false for every other id.
 */
package com.miui.extraphoto.refocus.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.miui.extraphoto.refocus.BR;
import com.miui.extraphoto.refocus.function.adjuest.viewmodel.AdjustMenuViewModel;

public class RefocusFragmentAdjustBindingImpl extends RefocusFragmentAdjustBinding {

    public RefocusFragmentAdjustBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (BR.viewModel == variableId) {
            setViewModel((AdjustMenuViewModel) variable);
            return true;
        }
        return false;
    }

    /**
     * Only stores the model; nothing here re-binds the views.
     */
    @Override
    public void setViewModel(AdjustMenuViewModel viewModel) {
        mViewModel = viewModel;
    }
}
