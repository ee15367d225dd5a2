/*
 * Matches any view that is a WmLocationView and never looks at its settingOptionalType value.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmLocationView
import com.xiaomi.json.parser.data.wminterface.IWmView

object CompanionLocationTypePredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmLocationView
    }

}
