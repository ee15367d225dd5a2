/*
 * Treats a view as a location target when it is a WmLocationView or carries the
 * settingOptionalType "type_location".
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmLocationView
import com.xiaomi.json.parser.data.wminterface.IWmView

object LocTargetViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmLocationView || it.settingOptionalType == "type_location"
    }

}
