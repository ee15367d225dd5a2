package com.xiaomi.base

import android.app.Application

abstract class Global {
    companion object {
        private lateinit var sApp: Application
        /**
         * Reading this before sApp is assigned throws UninitializedPropertyAccessException.
         */
        val application get() = sApp
    }
}
