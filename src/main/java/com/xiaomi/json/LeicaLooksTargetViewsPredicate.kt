/*
 * Matches views whose settingOptionalType is exactly "type_leica_looks", so container types do not
 * match.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wminterface.IWmView

object LeicaLooksTargetViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(view: IWmView): Boolean {
        return view.settingOptionalType == "type_leica_looks"
    }

}
