/*
 * Turns a time item's format into displayed text. parseConfig reads the text through the parent,
 * splits it into either a lunar template or a date pattern, and then renders the current time into
 * text. setTimeData can render again for a later timestamp. appendJson writes the format back
 * instead of the rendered text, so the saved JSON can be parsed again.
 */
package com.xiaomi.json.parser.data.wmimp.view

import com.nlf.calendar.Lunar
import com.xiaomi.cam.watermark.WmTranslator
import com.xiaomi.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * @description time watermark item
 * supports a date format or a lunar time format
 * usage:
 *      @time=@lunar(${yearGan}${yearZhi} ${yearShengXiao}年 ${monthInChinese}月 ${dayInChinese})
 */
class WmTimeView : WmTextView() {
    private var timeFormat: String? = null
    private var lunarTimeFormat: String? = null
    private var lunarTime = false
    private val TAG = "WmTimeView"
    private val lunarHeader = "@time=@lunar"


    override fun parseConfig(jsonObject: JSONObject, wmTranslator: WmTranslator) {
        super.parseConfig(jsonObject, wmTranslator)
        parseTimeFormat(text, wmTranslator)
        setTimeData(System.currentTimeMillis())
    }

    fun setTimeData(time: Long, needTrans: Boolean = true) {
        // Zero or negative times fall back to now. With needTrans false the pattern is applied in
        // UTC, otherwise in the default time zone.
        val genTime = if (time > 0) time else System.currentTimeMillis()
        if (lunarTime) {
            genLunarTime(genTime)
            return
        }
        val dataFormat = if (needTrans) {
            val format = SimpleDateFormat(timeFormat, Locale.CHINA)
            format
        } else {
            val format = SimpleDateFormat(timeFormat, Locale.CHINA)
            format.timeZone = TimeZone.getTimeZone("UTC")
            format
        }

        text = dataFormat.format(Date(genTime))

    }

    /**
     * Each ${name} placeholder is replaced with the matching lunar date field, and unknown
     * placeholders stay as written. Throws when no lunar format was extracted.
     */
    private fun genLunarTime(time: Long) {
        val lunarDate = Lunar.fromDate(Date(time))
        var temp = requireNotNull(lunarTimeFormat)
        temp = temp.replace("\${yearGan}", lunarDate.yearGan)
        temp = temp.replace("\${yearZhi}", lunarDate.yearZhi)
        temp = temp.replace("\${monthGan}", lunarDate.monthGan)
        temp = temp.replace("\${monthZhi}", lunarDate.monthZhi)
        temp = temp.replace("\${dayGan}", lunarDate.dayGan)
        temp = temp.replace("\${dayZhi}", lunarDate.dayZhi)
        temp = temp.replace("\${monthInChinese}", lunarDate.monthInChinese)
        temp = temp.replace("\${dayInChinese}", lunarDate.dayInChinese)
        temp = temp.replace("\${yearShengXiao}", lunarDate.yearShengXiao)
        temp = temp.replace("\${jieQi}", lunarDate.jieQi)

        text = temp
    }

    override fun appendJson(jsonObject: JSONObject) {
        super.appendJson(jsonObject)
        // Replaces the rendered text put by super, e.g. lunar format X is saved as
        // @time=@lunar(X).
        jsonObject.put("text", if (lunarTime) "${lunarHeader}(${lunarTimeFormat})" else "@time=${timeFormat?: lunarTimeFormat}")
    }

    private fun parseTimeFormat(temp: String, wmTranslator: WmTranslator) {
        if (temp.startsWith(lunarHeader)) {
            lunarTimeFormat = extractLunarContent(temp)
            lunarTime = true
            Log.d(TAG, "lunar time format $lunarTimeFormat")
            timeFormat = null
            return
        }
        lunarTime = false
        lunarTimeFormat = null
        // Takes everything after the first =, so @time=yyyy-MM-dd gives yyyy-MM-dd; without = the
        // whole string is used.
        val format = temp.substring(temp.indexOf('=') + 1)
        timeFormat = wmTranslator.translate(format)
    }

    fun extractLunarContent(input: String): String? {
        // Captures up to the first closing parenthesis and returns null when nothing matches.
        val regex = Regex("@lunar\\(([^)]*)\\)")
        val matchResult = regex.find(input)
        return matchResult?.groupValues?.get(1)
    }
}
