/*
 * Wraps OneTrack analytics behind ITrackHelper. init must run before track, because track
 * dereferences the instance with !! and throws NullPointerException otherwise. The instance lives
 * in the companion, so every helper shares it, and a later init replaces it.
 */
package com.miui.extraphoto.analytics

import android.content.Context
import com.xiaomi.onetrack.Configuration
import com.xiaomi.onetrack.OneTrack

class OneTrackHelper : ITrackHelper {
    override fun init(context: Context?) {
        mOneTrack = OneTrack.createInstance(context, CONFIGURATION)
        OneTrack.setDebugMode(false)
        OneTrack.setTestMode(false)
    }

    override fun track(eventName: String?, params: Map<String, Any?>?) {
        mOneTrack!!.track(eventName, params)
    }

    companion object {
        private var mOneTrack: OneTrack? = null
        /**
         * Built once, when the companion object is first loaded.
         */
        private val CONFIGURATION = Configuration.Builder()
            .setAppId("ONETRACK_APP_ID_PLACEHOLDER")
            .setChannel("com.miui.extraphoto")
            .setMode(OneTrack.Mode.APP)
            .setExceptionCatcherEnable(true)
            .setUseCustomPrivacyPolicy(false)
            .build()
    }
}
