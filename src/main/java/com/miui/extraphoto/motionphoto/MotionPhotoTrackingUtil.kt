/*
 * Sends analytics events for the motion photo screen through TrackController: a view on entry and
 * clicks for cancel, save and save failure, each with a fixed tag string.
 */
package com.miui.extraphoto.motionphoto

import com.miui.extraphoto.analytics.TrackController

abstract class MotionPhotoTrackingUtil {
    companion object {
        @JvmStatic
        fun trackEnter() {
            TrackController.trackView("639.8.5.1.24082")
        }

        @JvmStatic
        fun trackCancel() {
            TrackController.trackClick("639.8.5.1.24067")
        }

        @JvmStatic
        fun trackSave(duration: Long, effect: String) {
            // The save event carries the tip tag, the duration and the effect string passed by the
            // caller, kept in insertion order by the linked map.
            TrackController.trackClick(linkedMapOf<String, Any>().apply {
                put("tip", "639.8.5.1.24068")
                put("duration", duration)
                put("effect", effect)
            })
        }

        @JvmStatic
        fun trackSaveFail() {
            TrackController.trackClick("639.8.5.1.24095")
        }
    }
}
