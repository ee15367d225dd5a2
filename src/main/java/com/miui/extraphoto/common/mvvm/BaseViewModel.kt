/*
 * Base view model that builds its repository lazily through createRepository on first access and
 * resolves string resources through the process-wide context held by StaticContext.
 */
package com.miui.extraphoto.common.mvvm

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.miui.extraphoto.common.utils.StaticContext

abstract class BaseViewModel: ViewModel() {
    protected val repository by lazy {
        createRepository()
    }

    abstract fun createRepository(): BaseRepository

    protected fun getString(@StringRes id: Int): String {
        return StaticContext.sGetAndroidContext().getString(id)
    }
}
