/*
 * Base activity for data-binding screens: onCreate inflates the layout from providerView and binds
 * it to this activity's lifecycle, then calls initView and then initData, so dataBinding is ready
 * in both.
 */
package com.miui.extraphoto.common.mvvm

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.miui.extraphoto.common.BaseActivity

abstract class BaseMvvmActivity: BaseActivity() {
    /**
     * Created on first access from the class providerViewModel returns, scoped to this activity;
     * its static type is ViewModel, so subclasses cast it.
     */
    protected val viewModel by lazy {
        ViewModelProvider(this).get(providerViewModel())
    }
    protected lateinit var dataBinding: ViewDataBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dataBinding = DataBindingUtil.setContentView(this, providerView())
        dataBinding.lifecycleOwner = this
        initView()
        initData()
    }

    @LayoutRes
    protected abstract fun providerView(): Int
    protected abstract fun providerViewModel(): Class<ViewModel>

    protected abstract fun initView()

    protected abstract fun initData()
}
