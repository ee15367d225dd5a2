/*
 * Holds one process-wide Context set by init; sGetAndroidContext throws
 * UninitializedPropertyAccessException if called before init, and the last init call wins.
 */
package com.miui.extraphoto.common.utils

import android.content.Context

abstract class StaticContext {
    companion object {
        @Volatile
        private lateinit var sContext: Context

        /**
         * 需在sGetAndroidContext()之前调用
         */
        @JvmStatic
        fun init(context: Context) {
            sContext = context
        }

        @JvmStatic
        fun sGetAndroidContext(): Context {
            return sContext
        }
    }
}
