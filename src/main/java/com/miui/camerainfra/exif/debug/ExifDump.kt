/*
 * Forwards EXIF debug hooks to registered plugins. The constructor registers a DiffDumpPlugin and
 * caches whether any plugin wants debugging. doInit and doCheck then pass the interface only to
 * plugins whose debug() is true, and doInit must come first so diffing plugins have a baseline.
 */
package com.miui.camerainfra.exif.debug

import com.miui.camerainfra.exif.ExifInterface

class ExifDump {

    companion object {
        private const val TAG = "CAM_ExifDump"
    }
    private val iDumpPlugin = ArrayList<IDumpPlugin>()
    private var DEBUG = false

    init {
        addPlugin(DiffDumpPlugin())
        initDebug()
    }

    fun initDebug() {
        iDumpPlugin.forEach { plugin ->
            if (plugin.debug()) {
                DEBUG = true
                // forEach is inline, so this return leaves initDebug itself and DEBUG stays true.
                return
            }
        }
        DEBUG = false
    }

    fun doInit(exifInterface: ExifInterface) {
        if (DEBUG) {
            for (idump in iDumpPlugin) {
                if (idump.debug()) {
                    idump.doInit(exifInterface)
                }
            }
        }
    }

    fun doCheck(exifInterface: ExifInterface) {
        if (DEBUG) {
            for (idump in iDumpPlugin) {
                if (idump.debug()) {
                    idump.doCheck(exifInterface)
                }
            }
        }
    }

    /**
     * A plugin added here is not counted in DEBUG until initDebug runs again.
     */
    fun addPlugin(iPlugin: IDumpPlugin) {
        iDumpPlugin.add(iPlugin)
    }
}
