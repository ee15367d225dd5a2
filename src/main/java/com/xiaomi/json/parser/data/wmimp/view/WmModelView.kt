/*
 * Builds the device model line from a template taken after the first "=" of the configured text.
 * The @{logo}, @{series}, @{versionNumber} and @{versionName} placeholders are filled from the
 * logo string and from MakerUtil.getFormatProductName. parseConfig seeds them with
 * MarketName.getMarketName, and setModelData replaces them later.
 */
package com.xiaomi.json.parser.data.wmimp.view

import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.pendant.bean.FilmWatermarkProductBean
import com.xiaomi.pendant.utils.MakerUtil
import com.xiaomi.util.Log
import com.xiaomi.util.MarketName

import java.util.Locale

import org.json.JSONObject

class WmModelView : WmTextView() {
    /**
     * Read from the "text_upper" config flag, false when absent; it is passed to MakerUtil and
     * also uppercases the logo.
     */
    private var upper = false
    private lateinit var modelFormat: String

    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        super.parseConfig(jsonObject, wmTranslator)
        upper = jsonObject.optBoolean("text_upper")
        // modelFormat is lateinit, so it must be set here before the first updateModelString call.
        modelFormat = getModelFormat(text)
        val modes = MarketName.getMarketName()
        updateModelString(modes.first, modes.second, upper)
    }

    private fun getModelFormat(text: String): String {
        // Without an "=", indexOf returns -1 and the whole text becomes the template.
        return text.substring(text.indexOf("=") + 1)
    }

    fun setModelData(deviceLogo: String, deviceName: String) {
        updateModelString(deviceLogo, deviceName, upper)
    }

    private fun updateModelString(modelString: String?, photoMode: String, upper: Boolean) {
        var modelString = modelString
        // Two photoMode values, compared ignoring case, suppress the model line entirely.
        if ("leitzphone powered by xiaomi".equals(photoMode, ignoreCase = true)
            || "17 ultra by leica".equals(photoMode, ignoreCase = true)
        ) {
            text = ""
            Log.d(TAG, "phone is lcc_gl")
        } else {
            val brandData: FilmWatermarkProductBean = MakerUtil.getFormatProductName(modelString, photoMode, upper, "")
            Log.d(
                TAG,
                "logo&brand = *$modelString $photoMode*" +
                        "    brandData.series = *" + brandData.series + "*" +
                        "    brandData.versionNumber = *" + brandData.versionNumber + "*" +
                        "    brandData.colorVersionNumber = *" + brandData.versionNumberColor + "*" +
                        "    brandData.versionName = *" + brandData.versionName + "*"
            )
            if (upper) {
                modelString = modelString?.uppercase(Locale.ROOT)
            }
            val mModelString = modelFormat.replace("@{logo}", modelString.toString())
                .replace("@{series}", brandData.series.toString())
                .replace("@{versionNumber}", brandData.versionNumber.toString())
                .replace("@{versionName}", brandData.versionName.toString())
            // A template that resolves to only whitespace is shown as empty text.
            if (mModelString.isBlank()) {
                text = ""
            } else {
                text = mModelString
            }
            Log.d(TAG, "updateModelString: " + text)
        }
    }

    companion object {
        private const val TAG = "WmModelView"
    }
}
