/*
 * Selects custom signature targets: an image view with id "custom_signature", or any view whose
 * settingOptionalType is "type_custom_signature".
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmImageView
import com.xiaomi.json.parser.data.wminterface.IWmView

object CustomSignatureTargetViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return (it is WmImageView && it.id == "custom_signature") || it.settingOptionalType == "type_custom_signature"
    }

}
