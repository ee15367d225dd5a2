/*
 * Builds analytics events for the document photo screen and hands them to TrackController:
 * entering is sent as a view event, cancel and save as click events. Each event is an
 * insertion-ordered map whose first entry is a fixed tip id, followed by any extra fields.
 * trackSave first fires one event per edit feature, skipping features that were not used, and then
 * sends the save summary.
 */
package com.miui.extraphoto.docphoto

import com.miui.extraphoto.analytics.TrackController
import java.util.LinkedHashMap

abstract class DocPhotoTrackingUtil {
    companion object {
        fun trackEnter(isFromCreation: Boolean) {
            val map = LinkedHashMap<String, Any?>()
            map["tip"] = "639.8.1.1.22407"
            // Sends one of two fixed labels chosen by isFromCreation rather than the boolean
            // itself.
            map["isFromCreation"] = if (isFromCreation) "相机拍摄" else "相册更多"
            TrackController.trackView(map)
        }

        fun trackCancel(duration: Long) {
            val map = LinkedHashMap<String, Any?>()
            map["tip"] = "639.8.1.1.14834"
            map["duration"] = duration
            TrackController.trackClick(map)
        }

        fun trackSave(effect: String, isCrop: Boolean, isUndistortion: Boolean, isDemoire: Boolean,isHand: Boolean,
                      handRemoveCount: Int, handRecoverCount: Int, duration: Long, isFromCreation: Boolean) {
            // Feature events go out before the save summary, in this order; only trackEffect
            // always fires.
            trackEffect(effect)
            trackCrop(isCrop)
            trackUnditortion(isUndistortion)
            trackDemoire(isDemoire)
            trackHand(isHand)
            trackHandRemove(handRemoveCount)
            trackHandRecover(handRecoverCount)

            val map = LinkedHashMap<String, Any?>()
            map["tip"] = "639.8.1.1.14833"
            map["duration"] = duration
            map["isFromCreation"] = if (isFromCreation) "相机拍摄" else "相册更多"
            TrackController.trackClick(map)
        }

        fun trackEffect(effect: String) {
            val map = LinkedHashMap<String, Any?>()
            map["tip"] = "639.8.1.1.14831"
            // Any value other than bin or color, including an empty string, falls through to the
            // default label.
            map["effect"] = when (effect) {
                "bin" -> "黑白"
                "color" -> "增强"
                else -> "原图"
            }
            TrackController.trackClick(map)
        }

        fun trackCrop(isCrop: Boolean) {
            // Sends nothing when the feature was not used, so only uses are counted.
            if (!isCrop) {
                return
            }
            val map = LinkedHashMap<String, Any?>()
            map["tip"] = "639.8.1.1.14832"
            TrackController.trackClick(map)
        }

        fun trackUnditortion(isUndistortion: Boolean) {
            if (!isUndistortion) {
                return
            }
            val map = LinkedHashMap<String, Any?>()
            map["tip"] = "639.8.1.1.21766"
            TrackController.trackClick(map)
        }

        fun trackDemoire(isDemoire: Boolean) {
            if (!isDemoire) {
                return
            }
            val map = LinkedHashMap<String, Any?>()
            map["tip"] = "639.8.1.1.21767"
            TrackController.trackClick(map)
        }

        fun trackHand(isHand: Boolean) {
            if (!isHand) {
                return
            }
            val map = LinkedHashMap<String, Any?>()
            map["tip"] = "639.8.1.1.21768"
            TrackController.trackClick(map)
        }

        fun trackHandRemove(count: Int) {
            // Zero or negative counts send nothing; a count of 3 sends one event with value 3, not
            // three events.
            if (count < 1) {
                return
            }
            val map = LinkedHashMap<String, Any?>()
            map["tip"] = "639.8.1.1.21769"
            map["value"] = count
            TrackController.trackClick(map)
        }

        fun trackHandRecover(count: Int) {
            // Same rule as trackHandRemove, under its own tip id.
            if (count < 1) {
                return
            }
            val map = LinkedHashMap<String, Any?>()
            map["tip"] = "639.8.1.1.21801"
            map["value"] = count
            TrackController.trackClick(map)
        }
    }
}
