/*
 * Treats a view as a greeting target when it is a WmGreetingTextView or its settingOptionalType
 * equals "type_greeting_text".
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmGreetingTextView
import com.xiaomi.json.parser.data.wminterface.IWmView

object GreetingTextTargetViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmGreetingTextView || it.settingOptionalType == "type_greeting_text"
    }

}
