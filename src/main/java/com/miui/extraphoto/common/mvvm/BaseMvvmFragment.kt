/*
 * Base fragment that inflates a data-binding layout and gives subclasses a ViewModel scoped to the
 * fragment. dataBinding is assigned before initView and then initData run, so both hooks can use
 * it.
 */
package com.miui.extraphoto.common.mvvm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

abstract class BaseMvvmFragment<VM : ViewModel, VDB : ViewDataBinding> : Fragment() {
    /**
     * Built on first access through providerViewModel, not when the fragment is created.
     */
    protected val viewModel: VM by lazy {
        ViewModelProvider(this).get(providerViewModel())
    }
    protected lateinit var dataBinding: VDB

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The view is not attached to the container here; the fragment manager adds the returned
        // root itself.
        dataBinding = DataBindingUtil.inflate(inflater, providerView(), container, false)
        // Lets LiveData in binding expressions follow this fragment's lifecycle.
        dataBinding.lifecycleOwner = this
        initView()
        initData()
        return dataBinding.root
    }

    @LayoutRes
    protected abstract fun providerView(): Int
    protected abstract fun providerViewModel(): Class<out VM>

    protected abstract fun initView()

    protected abstract fun initData()
}
