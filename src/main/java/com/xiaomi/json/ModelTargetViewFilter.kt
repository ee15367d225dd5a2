/*
 * Predicate that accepts a WmModelView, or any view of any class whose setting type is
 * "type_model".
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmModelView
import com.xiaomi.json.parser.data.wminterface.IWmView

internal object ModelTargetViewFilter: (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean =
        it is WmModelView || it.settingOptionalType == "type_model"
}
