package com.xiaomi.base

import android.app.Application

abstract class Global {
    companion object {
        private lateinit var sApp: Application
        /**
         * Reading this before init has run throws UninitializedPropertyAccessException.
         */
        val application get() = sApp

        @JvmStatic
        fun init(app: Application) {
            sApp = app
        }
    }
}
