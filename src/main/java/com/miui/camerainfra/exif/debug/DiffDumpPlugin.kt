/*
 * Logs which EXIF values changed during processing: doInit snapshots the interface into a sorted
 * map, and each later doCheck parses it again, compares it with that snapshot and logs the
 * differing and the equal entries under two separate tags. The plugin is active when either tag is
 * loggable at DEBUG.
 */
package com.miui.camerainfra.exif.debug

import android.util.Log
import com.miui.camerainfra.exif.ExifInterface
import java.util.TreeMap

open class DiffDumpPlugin : IDumpPlugin {

    companion object {
        private val TAG_DIFF = "CAM_EXIF_DUMP_DIFF"
        private val TAG_EQU = "CAM_EXIF_DUMP_EQUALS"
        /**
         * Read once, when the companion is initialised, so later changes to the log level are not
         * seen.
         */
        private val DEBUG =
            Log.isLoggable(TAG_DIFF, Log.DEBUG) || Log.isLoggable(TAG_EQU, Log.DEBUG)
    }

    /**
     * Stays empty until doInit runs, so a doCheck without doInit reports every present tag as
     * changed from an empty origin.
     */
    private var originMap = TreeMap<TreeKey, String>()

    override fun debug(): Boolean {
        return DEBUG
    }

    override fun doInit(exifInterface: ExifInterface) {
        originMap = ExifDumpUtil.parser(exifInterface)
    }

    override fun doCheck(exifInterface: ExifInterface) {
        checkDiff(exifInterface)
    }

    private fun checkDiff(ei: ExifInterface) {
        val parser = ExifDumpUtil.parser(ei)
        val compare = ExifDumpUtil.compare(originMap, parser)
        val equalsMap = ExifDumpUtil.duplicateMap(compare.first as TreeMap<TreeKey, String>)
        val equ = ExifDumpUtil.mapToString(equalsMap)
        val diffMap = ExifDumpUtil.duplicateMap(compare.second as TreeMap<TreeKey, String>)
        val diff = ExifDumpUtil.mapToString(diffMap)
        Log.d(TAG_DIFF, "Diff TAG size =  " + diffMap.size + "\n  " + diff)
        Log.d(TAG_EQU, "Equals TAG size =  " + equalsMap.size + "\n  " + equ)
    }
}
