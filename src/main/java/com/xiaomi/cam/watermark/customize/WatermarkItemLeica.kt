/*
 * Switches the layout key to follow location state after the base class applies the value:
 * "location_off" or disabling optional location selects "layout_loc_off", anything else selects
 * "layout".
 */
package com.xiaomi.cam.watermark.customize

import com.xiaomi.cam.watermark.WatermarkItem
import java.nio.file.Path

class WatermarkItemLeica(
    folderPath: Path, enabledTimestamp: Boolean
) : WatermarkItem(folderPath, enabledTimestamp) {
    override fun setLocationType(value: String) {
        super.setLocationType(value)
        if (value == "location_off") {
            setKeyLayout("layout_loc_off")
        } else {
            setKeyLayout("layout")
        }
    }

    override fun enableOptionalLoc(enabled: Boolean) {
        super.enableOptionalLoc(enabled)
        if (enabled) {
            setKeyLayout("layout")
        } else {
            setKeyLayout("layout_loc_off")
        }
    }
}
