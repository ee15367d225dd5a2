/*
 * Sends analytics events for the refocus screen through TrackController: a view on entry, a click
 * on cancel, and a click carrying duration and effect on save.
 */
package com.miui.extraphoto.refocus.utils

import com.miui.extraphoto.analytics.TrackController

abstract class RefocusTrackingUtil {
    companion object {
        fun trackEnter() {
            TrackController.trackView("639.8.2.1.24086")
        }

        fun trackCancel() {
            TrackController.trackClick("639.8.2.1.14841")
        }

        fun trackSave(duration: Long, effect: String?) {
            val params = linkedMapOf<String, Any>()
            params["tip"] = "639.8.2.1.14840"
            params["duration"] = duration
            // A null effect is sent as an empty string.
            params["effect"] = effect ?: ""
            TrackController.trackClick(params)
        }
    }
}
