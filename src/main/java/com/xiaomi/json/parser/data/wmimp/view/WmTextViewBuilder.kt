/*
 * Picks the WmTextView subclass for an item from the prefix of a text string. Prefixes are tested
 * in order and the first match wins; any other text gives a plain WmTextView.
 */
package com.xiaomi.json.parser.data.wmimp.view

/**
 * @description Factory class
 */
object WmTextViewBuilder {
    fun createView(text: String): WmTextView {
        // Example: "@time=HH:mm" gives a WmTimeView.
        return if (text.startsWith("@time")) {
            WmTimeView()
        } else if (text.startsWith("@filter")) {
            WmFilterTextView()
        } else if (text.startsWith("@model")) {
            WmModelView()
        } else if (text.startsWith("@exif")) {
            WmExifView()
        } else if (text.startsWith("@location")) {
            WmLocationView()
        } else if (text.startsWith("@custom")) {
            WmCustomTextView()
        } else if (text.startsWith("@greeting")) {
            WmGreetingTextView()
        } else if (text.startsWith("@mix")) {
            WmMixTextView()
        } else if (text.startsWith("@simple")) {
            WmSimpleTextView()
        } else {
            WmTextView()
        }
    }
}
