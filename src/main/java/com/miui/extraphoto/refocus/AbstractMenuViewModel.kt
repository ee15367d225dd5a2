/*
 * Base view model that owns a dedicated render HandlerThread. init starts the thread and creates
 * renderHandler on its looper. Subclasses post or cancel work on that handler, and quit stops the
 * thread once already-queued messages have run. Before init, posts and removals do nothing because
 * renderHandler is still null.
 */
package com.miui.extraphoto.refocus

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.miui.extraphoto.common.mvvm.BaseViewModel

abstract class AbstractMenuViewModel : BaseViewModel() {

    private val mainHandler = Handler(Looper.getMainLooper())
    lateinit var mPhotoInfoProvider: IPhotoInfoProvider
    lateinit var mDualPhotoNativeContext: DualPhotoNativeContext
    var renderHandler : Handler? = null
    private var renderThread : HandlerThread? = null

    open fun init() {
        renderThread = RefocusRenderThread().apply {
            start()
            renderHandler = Handler(looper)
        }
    }

    inner class RefocusRenderThread : HandlerThread("RefocusRenderThread")

    protected open fun runOnRenderThread(runnable: Runnable) {
        renderHandler?.post(runnable)
    }

    protected open fun removeOnRenderThreadRunnable(runnable: Runnable) {
        renderHandler?.removeCallbacks(runnable)
    }

    fun quit() {
        renderThread?.quitSafely()
    }

    companion object
}
