/*
 * Holds one shared color space and video color standard for motion photos, both defaulting to sRGB
 * and BT.601 PAL. Callers set them per video, ask shouldConvertVideoColorGamut, and call reset to
 * restore the defaults.
 */
package com.miui.extraphoto.motionphoto.manager

import android.graphics.ColorSpace
import android.media.MediaFormat
import android.util.Log

object MotionPhotoColoSpaceManager {
    var colorSpace: ColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
    private var videoColorStandard = MediaFormat.COLOR_STANDARD_BT601_PAL

    fun setVideoColorStandard(videoColorStandard: Int) {
        this.videoColorStandard = videoColorStandard
    }

    fun reset() {
        colorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
        videoColorStandard = MediaFormat.COLOR_STANDARD_BT601_PAL
    }

    fun shouldConvertVideoColorGamut(): Boolean {
        val isWideGamut = colorSpace.isWideGamut
        val isConvertibleStandard = when (videoColorStandard) {
            MediaFormat.COLOR_STANDARD_BT709,
            MediaFormat.COLOR_STANDARD_BT601_PAL,
            MediaFormat.COLOR_STANDARD_BT601_NTSC -> true
            else -> false
        }
        Log.w(
            "MotionPhotoColoSpaceMan",
            "shouldConvertVideoFrame: isWideGamut = $isWideGamut , colorStandard = $videoColorStandard"
        )
        // Conversion happens only for a wide-gamut color space combined with BT.709, BT.601 PAL or
        // BT.601 NTSC; any other standard skips it.
        return isWideGamut && isConvertibleStandard
    }
}
