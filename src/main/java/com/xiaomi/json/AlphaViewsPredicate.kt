/*
 * Decides whether a view takes part in alpha handling, based on its class.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmBaseView
import com.xiaomi.json.parser.data.wmimp.view.WmLayout
import com.xiaomi.json.parser.data.wminterface.IWmView

object AlphaViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        // WmBaseView and WmLayout each answer with their own supportAlpha flag, and any other
        // IWmView answers false.
        return when (it) {
            is WmBaseView -> {
                it.supportAlpha
            }
            is WmLayout -> {
                it.supportAlpha
            }
            else -> {
                false
            }
        }
    }

}
