/*
 * Registers the app with the MiPush SDK, but only when the code runs in the app's main process.
 * Before registering, it reads the app id and key through getMetaData, strips a "UNIFIED-" prefix,
 * and routes SDK log output into PushClient's logger. Unregister, subscribe and alias calls go
 * straight to MiPushClient without the process check. isSupport is true only when DeviceUtil
 * reports a non-international device.
 */
package com.miui.camerainfra.cloudconfig.push.cn

import android.app.ActivityManager
import android.content.Context
import android.os.Process

import androidx.core.content.ContextCompat

import com.miui.camerainfra.push.core.PushClient
import com.miui.camerainfra.push.core.PushInitializer
import com.miui.camerainfra.push.core.utils.DeviceUtil
import com.xiaomi.channel.commonutils.logger.LoggerInterface
import com.xiaomi.mipush.sdk.Logger
import com.xiaomi.mipush.sdk.MiPushClient

class MiPushInitializer : PushInitializer() {

    companion object {
        private const val TAG: String = "MiPushInitializer"

        private const val META_DATA_APP_ID: String = "MI_PUSH_APP_ID"
        private const val META_DATA_APP_KEY: String = "MI_PUSH_APP_KEY"
    }

    override fun register(context: Context) {
        if (!shouldInit(context)) {
            return
        }
        // A missing entry gives null, which is passed as is to registerPush. replace removes every
        // occurrence of the prefix, so "UNIFIED-123" becomes "123".
        val appId: String? =
            getMetaData(context, META_DATA_APP_ID)?.replace("UNIFIED-", "")
        val appKey: String? =
            getMetaData(context, META_DATA_APP_KEY)?.replace("UNIFIED-", "")
        /* Forward MiPush SDK logs to the push logger. */
        Logger.setLogger(context, object : LoggerInterface {
            override fun log(content: String) {
                PushClient.handler.logger.log(TAG, content)
            }
            override fun log(content: String, t: Throwable) {
                PushClient.handler.logger.log(TAG, content, t)
            }
        })
        MiPushClient.registerPush(context, appId, appKey)
    }

    override fun unRegister(context: Context) {
        MiPushClient.unregisterPush(context)
    }

    override fun subscribe(context: Context, topic: String, category: String?) {
        MiPushClient.subscribe(context, topic, category)
    }

    override fun setAlias(context: Context, alias: String, category: String?) {
        MiPushClient.setAlias(context, alias, category)
    }

    override fun isSupport(): Boolean {
        return !DeviceUtil.isInternational
    }

    /**
     * True only if the running-process list has an entry with this pid whose name equals
     * applicationInfo.processName. A null ActivityManager or null list gives false, so a secondary
     * process such as one ending in ":push" skips registration.
     */
    private fun shouldInit(context: Context): Boolean {
        val manager = ContextCompat.getSystemService(context, ActivityManager::class.java)
        val processInfos = manager?.runningAppProcesses
        val mainProcessName = context.applicationInfo.processName
        val myPid = Process.myPid()
        return processInfos?.any { processInfo ->
            processInfo.pid == myPid && mainProcessName == processInfo.processName
        } == true
    }
}
