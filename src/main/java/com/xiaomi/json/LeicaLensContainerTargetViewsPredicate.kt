/*
 * Matches only on a settingOptionalType equal to "type_leica_lens_container", and the view's class
 * plays no part.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wminterface.IWmView

object LeicaLensContainerTargetViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(view: IWmView): Boolean {
        return view.settingOptionalType == "type_leica_lens_container"
    }
}
