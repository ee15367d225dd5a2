package com.miui.camerainfra.push.core

import android.content.Context
import android.content.pm.PackageManager

abstract class PushInitializer {

    abstract fun register(context: Context)

    abstract fun unRegister(context: Context)

    abstract fun subscribe(context: Context, topic: String, category: String?)

    abstract fun setAlias(context: Context, alias: String, category: String?)

    abstract fun isSupport(): Boolean

    /**
     * The string value of the application's manifest meta-data under key, or null.
     */
    protected fun getMetaData(context: Context, key: String): String? {
        return context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(key)
    }
}
