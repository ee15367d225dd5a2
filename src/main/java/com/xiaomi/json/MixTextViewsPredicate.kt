/*
 * Matches WmMixTextView instances only and has no settingOptionalType fallback.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmMixTextView
import com.xiaomi.json.parser.data.wminterface.IWmView

object MixTextViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmMixTextView
    }

}
