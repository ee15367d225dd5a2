/*
 * Selects custom icon targets: an image view with id "custom_icon", or any view whose
 * settingOptionalType is "type_custom_icon".
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmImageView
import com.xiaomi.json.parser.data.wminterface.IWmView

object CustomIconTargetViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return (it is WmImageView && it.id == "custom_icon") || it.settingOptionalType == "type_custom_icon"
    }

}
