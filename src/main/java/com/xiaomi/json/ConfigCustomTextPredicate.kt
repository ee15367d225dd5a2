/*
 * Selects WmCustomTextView instances only, so views tagged only through settingOptionalType do not
 * match here.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmCustomTextView
import com.xiaomi.json.parser.data.wminterface.IWmView

object ConfigCustomTextPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmCustomTextView
    }

}
