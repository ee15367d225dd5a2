/*
 * Sends analytics events for the ID card screen through TrackController: a view event on entry and
 * click events for cancel, save, save failure and adjust, each tagged with a fixed string.
 */
package com.miui.extraphoto.docphoto.idcard

import com.miui.extraphoto.analytics.TrackController

abstract class IDCardTrackingUtil {
    companion object {
        @JvmStatic
        fun trackEnter() {
            TrackController.trackView("639.8.4.1.24083")
        }

        @JvmStatic
        fun trackCancelClick() {
            TrackController.trackClick("639.8.4.1.24064")
        }

        @JvmStatic
        fun trackSaveClick(duration: Long, adjust: Boolean) {
            // An adjusted save sends the adjust click first, then the save click carrying the tip
            // tag and duration in insertion order.
            if (adjust) trackAdjustClick()
            TrackController.trackClick(linkedMapOf<String, Any>().apply {
                put("tip", "639.8.4.1.24065")
                put("duration", duration)
            })
        }

        @JvmStatic
        fun trackSaveFail() {
            TrackController.trackClick("639.8.4.1.24096")
        }

        fun trackAdjustClick() {
            TrackController.trackClick("639.8.4.1.24062")
        }
    }
}
