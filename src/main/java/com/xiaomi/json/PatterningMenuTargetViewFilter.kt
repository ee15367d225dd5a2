/*
 * Predicate that matches views whose setting type is "type_patterning_menu_" followed by
 * settingId, so "a" expects "type_patterning_menu_a".
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wminterface.IWmView

internal class PatterningMenuTargetViewFilter(private val settingId: String): (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean =
        it.settingOptionalType == "type_patterning_menu_$settingId"
}
