/*
 * Matches custom text targets by class, meaning any WmCustomTextView, or by a settingOptionalType
 * of "type_custom_text" on any view.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmCustomTextView
import com.xiaomi.json.parser.data.wminterface.IWmView

object CustomTextTargetViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmCustomTextView || it.settingOptionalType == "type_custom_text"
    }

}
