/*
 * Reads bokeh camera metadata from an image's XMP block, where three properties each hold a
 * Base64-encoded binary struct. extractMiCamBokehData is the entry point: it gets the Exif data,
 * decodes each property into a native-order ByteBuffer and parses it with a matching reader, each
 * in its own try block so one failure leaves the other results intact. fixDataAfterExtract then
 * combines the capability table with the config stream's active index to fill currentApertures.
 * The capability reader walks a fixed layout of per-field blocks, each reserving `rows` slots of
 * which only the first `cols` are read.
 */
package com.miui.extraphoto.refocus.model

import android.util.Log
import android.util.Range
import android.util.Size
import com.adobe.xmp.XMPMeta
import com.miui.camerainfra.exif.ExifInterface
import com.miui.extraphoto.common.utils.ExifUtil
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

class CapsConfigInfo {
    private val TAG = "CapsConfigInfo"

    /**
     * Parsed from the first stream passed in; later calls reuse it and ignore their stream
     * argument.
     */
    private var mSupportExif: ExifInterface? = null
    private var bokehCapInfo: BokehCapInfo? = null
    private var bokehConfigStreamInfo: BokehConfigStreamInfo? = null
    private var bokehRequestInfo: BokehRequestInfo? = null

    /**
     * Stays empty until both capability and config-stream data parse and the active index names a
     * real entry.
     */
    var currentApertures = FloatArray(0)
        private set

    fun extractMiCamBokehData(stream: InputStream) {
        if (mSupportExif == null) {
            mSupportExif = ExifUtil.getExifInterface(stream)
        }
        // With no XMP nothing is parsed, and currentApertures keeps whatever value it already had.
        mSupportExif!!.xmpMeta?.let { meta ->
            extractCapsInfoData(meta)
            extractConfigStreamData(meta)
            extractConfigRequestData(meta)
            // Must run after the three extractions because it reads their results.
            fixDataAfterExtract()
        }

        Log.d(TAG, "currentApertures: ${currentApertures.contentToString()}")
    }

    private fun extractCapsInfoData(meta: XMPMeta) {
        try {
            // A missing property leaves bokehCapInfo unchanged; invalid Base64 or a buffer shorter
            // than the layout throws, is logged here and also leaves it unchanged.
            meta.getPropertyString(
                "http://ns.xiaomi.com/photos/1.0/camera/bokeh", "capsInfo"
            )?.let { capsInfoStr ->
                val capsInfoBuffer = ByteBuffer.wrap(
                    Base64.getDecoder().decode(capsInfoStr)
                ).order(ByteOrder.nativeOrder())
                bokehCapInfo = getBokehCapInfo(capsInfoBuffer)
                Log.v(TAG, "getBokehCapInfo: info = $bokehCapInfo")
            }
        } catch (e: Exception) {
            Log.e(TAG, "extract MiCamBokeh:capsInfo failed", e)
        }
    }

    private fun extractConfigStreamData(meta: XMPMeta) {
        try {
            meta.getPropertyString(
                "http://ns.xiaomi.com/photos/1.0/camera/bokeh", "configStream"
            )?.let { capsInfoStr ->
                val capsInfoBuffer = ByteBuffer.wrap(
                    Base64.getDecoder().decode(capsInfoStr)
                ).order(ByteOrder.nativeOrder())
                bokehConfigStreamInfo = getBokehConfigStreamInfo(capsInfoBuffer)
                Log.v(TAG, "getBokehConfigStream: info = $bokehConfigStreamInfo")
            }
        } catch (e: Exception) {
            Log.e(TAG, "extract MiCamBokeh:configStream failed", e)
        }
    }

    private fun extractConfigRequestData(meta: XMPMeta) {
        try {
            meta.getPropertyString(
                "http://ns.xiaomi.com/photos/1.0/camera/bokeh", "configRequest"
            )?.let { capsInfoStr ->
                val capsInfoBuffer = ByteBuffer.wrap(
                    Base64.getDecoder().decode(capsInfoStr)
                ).order(ByteOrder.nativeOrder())
                bokehRequestInfo = getBokehRequestInfo(capsInfoBuffer)
                Log.v(TAG, "getBokehRequestInfo: info = $bokehRequestInfo")
            }
        } catch (e: Exception) {
            Log.e(TAG, "extract MiCamBokeh:configRequest failed", e)
        }
    }

    private fun fixDataAfterExtract() {
        // Returns early unless both structs parsed; getOrNull also returns null for a negative or
        // too-large index.
        val info1 = bokehCapInfo ?: return
        val info2 = bokehConfigStreamInfo ?: return
        val bokehInfo = info1.bokehInfos.getOrNull(info2.activateCapabilityIndex) ?: return
        currentApertures = bokehInfo.apertures.toFloatArray()
    }

    private fun getBokehCapInfo(infoInBuffer: ByteBuffer): BokehCapInfo {
        // The header is six ints and one float, so the first field block starts 28 bytes in.
        val minOrientationOffset = infoInBuffer.int
        val maxOrientationOffset = infoInBuffer.int
        val isSupportSrModFoto = infoInBuffer.int
        val activeArraySize = infoInBuffer.int
        val rows: Int = infoInBuffer.int
        val cols: Int = infoInBuffer.int
        val maxPreviewRatio: Float = infoInBuffer.float
        val info = BokehCapInfo(
            minOrientationOffset,
            maxOrientationOffset,
            isSupportSrModFoto,
            activeArraySize,
            rows,
            cols,
            maxPreviewRatio
        )
        val rowBokehInfoList = ArrayList<BokehInfo>()
        // Worked example: with rows 8 and cols 3 the block starts at 28, three floats move the
        // position to 40, and the jump below moves it to 28 + 8 * 4 = 60.
        val zoomFocalStartRowOffset = infoInBuffer.position()
        val zoomFocalStartList = ArrayList<Float>()
        for (i in 0 until cols) {
            val bokehInfo = BokehInfo()
            val zoomFocalStart: Float = infoInBuffer.float
            // Zero marks an empty slot, but a BokehInfo is still added so list indices match
            // column indices for the later blocks.
            if (zoomFocalStart != 0F) {
                bokehInfo.setZoomFocalStart(zoomFocalStart)
                zoomFocalStartList.add(zoomFocalStart)
            }
            rowBokehInfoList.add(bokehInfo)
        }
        info.bokehInfos = rowBokehInfoList
        //recover the buffer position to the row beginning then set the position to next row
        infoInBuffer.position(zoomFocalStartRowOffset + rows * Int.SIZE_BYTES)
        val zoomFocalEndRowOffset = infoInBuffer.position()
        val zoomFocalEndList = ArrayList<Float>()
        for (j in 0 until cols) {
            val zoomFocalEnd = infoInBuffer.float
            if (zoomFocalEnd != 0F) {
                info.bokehInfos[j].setZoomFocalEnd(zoomFocalEnd)
                zoomFocalEndList.add(zoomFocalEnd)
            }
        }
        infoInBuffer.position(zoomFocalEndRowOffset + rows * Float.SIZE_BYTES)
        val equivalentFL135RowOffset = infoInBuffer.position()
        val eq135List = ArrayList<Float>()
        for (j in 0 until cols) {
            val eq135 = infoInBuffer.float
            if (eq135 != 0F) {
                info.bokehInfos[j].setEquivalentFocalLength135(eq135)
                eq135List.add(eq135)
            }
        }
        infoInBuffer.position(equivalentFL135RowOffset + rows * Float.SIZE_BYTES)
        val zoomFocalGroupRowOffset = infoInBuffer.position()
        for (k in 0 until cols) {
            val group = infoInBuffer.int
            if (group != 0) {
                info.bokehInfos[k].setZoomFocalGroup(group)
            }
        }
        infoInBuffer.position(zoomFocalGroupRowOffset + rows * Int.SIZE_BYTES)
        val isSupportZoomRowOffset = infoInBuffer.position()
        for (l in 0 until cols) {
            val s = infoInBuffer.int
            if (s != 0) {
                info.bokehInfos[l].setIsSupportZoom(s)
            }
        }
        infoInBuffer.position(isSupportZoomRowOffset + rows * Int.SIZE_BYTES)
        // This block has a length prefix and holds rows × madridSupportModeLen ints, one run of
        // madridSupportModeLen per row.
        val madridSupportModeLen = infoInBuffer.int
        val madridSupportModeRowOffset = infoInBuffer.position()
        for (m in 0 until cols) {
            val madridModeList = ArrayList<Int>()
            for (n in 0 until madridSupportModeLen) {
                val madridMode = infoInBuffer.int
                // Keeps a zero only in the first slot and drops every -1 and later zero; for
                // example, slots [0, 5, -1, 0] give [0, 5] and [3, -1, 0] give [3].
                if ((n == 0 && madridMode == 0) || (madridMode != 0 && madridMode != -1)) {
                    madridModeList.add(madridMode)
                }
            }
            info.bokehInfos[m].madridModeList = madridModeList
        }
        infoInBuffer.position(
            madridSupportModeRowOffset + rows * madridSupportModeLen * Int.SIZE_BYTES
        )
        val defaultMadridModeRowOffset = infoInBuffer.position()
        for (m in 0 until cols) {
            val defaultMode = infoInBuffer.int
            if (defaultMode != 0) {
                info.bokehInfos[m].setDefaultMadridMode(defaultMode)
            }
        }
        infoInBuffer.position(defaultMadridModeRowOffset + rows * Int.SIZE_BYTES)
        // Zeros are dropped, so an aperture list can be shorter than aperturesLen; this list later
        // becomes currentApertures.
        val aperturesLen = infoInBuffer.int
        val aperturesRowOffset = infoInBuffer.position()
        for (n in 0 until cols) {
            val apertureList = ArrayList<Float>()
            for (o in 0 until aperturesLen) {
                val g = infoInBuffer.float
                if (g != 0F) {
                    apertureList.add(g)
                }
            }
            info.bokehInfos[n].apertures = apertureList
        }
        infoInBuffer.position(
            aperturesRowOffset + rows * aperturesLen * Float.SIZE_BYTES
        )
        val defaultApertureRowOffset = infoInBuffer.position()
        for (o in 0 until cols) {
            val madridModeList = info.bokehInfos[o].madridModeList
            val modeListLen = madridModeList.size
            val apertureMap = HashMap<Int, Float>()
            // Slot ix is keyed by the ix-th kept Madrid mode; slots past the end of that list and
            // non-positive apertures are skipped.
            for (ix in 0 until madridSupportModeLen) {
                val aperture = infoInBuffer.float
                if (aperture > 0.0f && ix < modeListLen) {
                    apertureMap[madridModeList[ix]] = aperture
                }
            }
            info.bokehInfos[o].setDefaultApertureMap(apertureMap)
        }
        infoInBuffer.position(
            defaultApertureRowOffset + rows * madridSupportModeLen * Float.SIZE_BYTES
        )
        val previewStreamSizeRowOffset = infoInBuffer.position()
        for (o in 0 until cols) {
            val previewSizeMap = HashMap<Int, Size>()
            // four (width, height) pairs per column
            for (p in 0 until 4) {
                val width = infoInBuffer.int
                val height = infoInBuffer.int
                // Keys are slot numbers 0 to 3, so a slot with a zero dimension leaves a gap in
                // the map.
                if (width != 0 && height != 0) {
                    previewSizeMap[p] = Size(width, height)
                }
            }
            info.bokehInfos[o].setPreviewSizes(previewSizeMap)
        }
        infoInBuffer.position(
            previewStreamSizeRowOffset
                    + rows * 4 * 2 * Int.SIZE_BYTES
        )
        val depthOutSizeRowOffset = infoInBuffer.position()
        val depthOutSizeMap = HashMap<Int, String>()
        for (j in 0 until cols) {
            val depthW: Int = infoInBuffer.int
            val depthH: Int = infoInBuffer.int
            if (depthW != 0 && depthH != 0) {
                depthOutSizeMap[j] = depthW.toString() + "*" + depthH
            }
            // Set even when both values are zero, giving "0*0".
            info.bokehInfos[j].setDepthOutSizes(depthW.toString() + "*" + depthH)
        }
        infoInBuffer.position(depthOutSizeRowOffset + rows * 2 * Int.SIZE_BYTES)
        val algoVendorIdOffset = infoInBuffer.position()
        // three vendor id slots, only the first one is read
        val vendorIds = IntArray(3)
        for (i in vendorIds.indices) {
            vendorIds[i] = if (i == 0) {
                infoInBuffer.int
            } else {
                0
            }
        }
        info.setAlgoVendorID(vendorIds[0])
        // Moves 12 bytes past the start of the vendor block, past the two slots that are not read.
        infoInBuffer.position(algoVendorIdOffset + vendorIds.size * Int.SIZE_BYTES)

        // FpsRange property has two int elements: min and max
        val fpsRangeOffset = infoInBuffer.position()
        val min = infoInBuffer.int
        val max = infoInBuffer.int
        info.setAvailableTargetFpsRanges(Range<Int>(min, max))
        // Long.SIZE_BYTES is 8, the size of the two ints just read, so this keeps the position
        // where the reads left it.
        infoInBuffer.position(fpsRangeOffset + Long.SIZE_BYTES)
        info.setHdrSupportMask(infoInBuffer.int)
        // Skips the three ints that follow the HDR mask to reach the three list lengths.
        infoInBuffer.position(infoInBuffer.position() + 3 * Int.SIZE_BYTES)
        val configStreamInfoListLen = infoInBuffer.int
        val configRequestInfoListLen = infoInBuffer.int
        val configResultInfoListLen = infoInBuffer.int
        info.setSizeofBokehConfigStreamInfoList(configStreamInfoListLen)
        info.setSizeofBokehConfigRequestInfoList(configRequestInfoListLen)
        info.setSizeofBokehResultInfoList(configResultInfoListLen)

        // skip the trailing 16 ints of each column
        for (q in 0 until cols) {
            // Each column advances the buffer by 64 bytes; the values are not stored.
            val values = IntArray(16)
            for (w in values.indices) {
                values[w] = infoInBuffer.int
            }
        }
        return info
    }

    private fun getBokehConfigStreamInfo(infoInBuffer: ByteBuffer): BokehConfigStreamInfo {
        // Fixed 24-byte layout: four ints, the zoom focal float and the active capability index
        // that fixDataAfterExtract uses.
        val streamId: Int = infoInBuffer.int
        val streamWidth: Int = infoInBuffer.int
        val streamHeight: Int = infoInBuffer.int
        val streamFormat: Int = infoInBuffer.int
        val info = BokehConfigStreamInfo(streamId, streamWidth, streamHeight, streamFormat)
        info.setZoomFocal(infoInBuffer.float)
        info.activateCapabilityIndex = infoInBuffer.int
        return info
    }

    private fun getBokehRequestInfo(infoInBuffer: ByteBuffer): BokehRequestInfo {
        // Fixed 28-byte layout of seven 4-byte values read in order.
        val requestId: Int = infoInBuffer.int
        val streamIdLen: Int = infoInBuffer.int
        val streamIdRequest0: Int = infoInBuffer.int
        val streamIdRequest1: Int = infoInBuffer.int
        val zoomFocal0: Float = infoInBuffer.float
        val zoomFocal1: Float = infoInBuffer.float
        val result: Int = infoInBuffer.int
        val info = BokehRequestInfo(
            requestId, streamIdLen, streamIdRequest0, streamIdRequest1, zoomFocal0, zoomFocal1, result
        )
        return info
    }
}
