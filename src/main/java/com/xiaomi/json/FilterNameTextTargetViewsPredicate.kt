/*
 * Matches WmFilterTextView instances only, with no settingOptionalType fallback, so tagged views
 * of other classes are left out.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmFilterTextView
import com.xiaomi.json.parser.data.wminterface.IWmView

object FilterNameTextTargetViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmFilterTextView
    }

}
