/*
 * Matches only on a settingOptionalType equal to "type_leica_looks_container", and the view's
 * class is never checked.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wminterface.IWmView

object LeicaLooksContainerTargetViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(view: IWmView): Boolean {
        return view.settingOptionalType == "type_leica_looks_container"
    }

}
