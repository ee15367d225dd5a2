/*
 * Reports auto-crop analytics through TrackController. Most events are maps keyed by tip plus an
 * effect, duration or count, while the fail and view events send only a bare tip id.
 */
package com.miui.extraphoto.autocrop

import com.miui.extraphoto.analytics.TrackController

/**
 * Holds only static helpers, and being abstract it cannot be instantiated.
 */
abstract class AutoCropTrackingUtil {

    companion object {
        private const val KEY_TIP: String = "tip"
        private const val KEY_EFFECT: String = "effect"
        private const val KEY_DURATION: String = "duration"
        private const val KEY_COUNT: String = "count"

        private const val CANCEL_TIP = "639.8.3.1.21485"
        private const val SAVE_TIP = "639.8.3.1.21482"
        private const val ORIGIN_TIP = "639.8.3.1.21483"
        private const val BACKUP_TIP = "639.8.3.1.21484"
        private const val VIEW_TIP = "639.8.3.1.22406"
        private const val FAIL_TIP = "639.8.3.1.24097"

        @JvmStatic
        fun trackCancelClick(enterToClickTime: Long) {
            val params = mapOf(
                KEY_TIP to CANCEL_TIP,
                KEY_DURATION to enterToClickTime
            )
            TrackController.trackClick(params)
        }

        /**
         * Sends one event with its fileName for each item marked for export, then one with the
         * hasOrigin flag, then a summary with the duration and the exported count. An empty list
         * still sends the last two events, with a count of 0.
         */
        @JvmStatic
        fun trackSaveClick(
            autoCropData: List<AICropData>,
            hasOrigin: Boolean,
            enterToClickTime: Long
        ) {
            var backupCount = 0
            for (item in autoCropData) {
                if (item.isNeedExport) {
                    backupCount++
                    val backParams = mapOf(
                        KEY_TIP to SAVE_TIP,
                        KEY_EFFECT to item.fileName
                    )
                    TrackController.trackClick(backParams)
                }
            }

            val originParams = mapOf(
                KEY_TIP to ORIGIN_TIP,
                KEY_EFFECT to hasOrigin
            )
            TrackController.trackClick(originParams)

            val params = mapOf(
                KEY_TIP to BACKUP_TIP,
                KEY_DURATION to enterToClickTime,
                KEY_COUNT to backupCount
            )
            TrackController.trackClick(params)
        }

        @JvmStatic
        fun trackSaveFail() {
            // Unlike the click events above, this passes the tip id alone rather than a parameter
            // map.
            TrackController.trackClick(FAIL_TIP)
        }

        @JvmStatic
        fun trackEnter() {
            TrackController.trackView(VIEW_TIP)
        }
    }
}
