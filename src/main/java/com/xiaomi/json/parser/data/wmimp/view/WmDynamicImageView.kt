/*
 * Image view that also requires a "dynamic_path" string in its config, so getString throws
 * JSONException if the key is absent. It keeps a copy of that path as the default once the base
 * image settings are parsed.
 */
package com.xiaomi.json.parser.data.wmimp.view

import com.xiaomi.cam.watermark.WmTranslator
import org.json.JSONObject

class WmDynamicImageView : WmImageView() {

    lateinit var dynamicImagePath: String
    private lateinit var dynamicImagePathDefault: String

    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        super.parseConfig(jsonObject, wmTranslator)
        dynamicImagePath = jsonObject.getString("dynamic_path")
        dynamicImagePathDefault = dynamicImagePath
    }
}
