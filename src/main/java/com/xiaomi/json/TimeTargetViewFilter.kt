/*
 * Predicate that accepts a WmTimeView, or any view of any class whose setting type is "type_time".
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmTimeView
import com.xiaomi.json.parser.data.wminterface.IWmView

internal object TimeTargetViewFilter: (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean =
        it is WmTimeView || it.settingOptionalType == "type_time"
}
