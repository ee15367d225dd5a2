package com.xiaomi.cam.watermark.customize

import com.xiaomi.cam.watermark.WatermarkItem
import java.nio.file.Path

class WatermarkItemLeica(
    folderPath: Path, enabledTimestamp: Boolean
) : WatermarkItem(folderPath, enabledTimestamp) {
    override fun setLocationType(value: String) {
        super.setLocationType(value)
        // Only "location_off" selects the reduced layout; every other value restores the full one.
        if (value == "location_off") {
            keyLayout = "layout_loc_off"
        } else {
            keyLayout = "layout"
        }
    }

    override fun enableOptionalLoc(enabled: Boolean) {
        // keyLayout is assigned after the super call, so this choice is the value left in place.
        super.enableOptionalLoc(enabled)
        if (enabled) {
            keyLayout = "layout"
        } else {
            keyLayout = "layout_loc_off"
        }
    }
}
