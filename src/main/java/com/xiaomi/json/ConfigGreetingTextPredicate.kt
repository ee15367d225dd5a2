/*
 * Selects WmGreetingTextView instances only, so views tagged only through settingOptionalType are
 * left out of the result.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmGreetingTextView
import com.xiaomi.json.parser.data.wminterface.IWmView

object ConfigGreetingTextPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmGreetingTextView
    }

}
