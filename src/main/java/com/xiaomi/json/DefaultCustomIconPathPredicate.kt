/*
 * Matches only an image view whose id is "custom_icon", and unlike CustomIconTargetViewsPredicate
 * never checks settingOptionalType.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmImageView
import com.xiaomi.json.parser.data.wminterface.IWmView

object DefaultCustomIconPathPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmImageView && it.id == "custom_icon"
    }

}
