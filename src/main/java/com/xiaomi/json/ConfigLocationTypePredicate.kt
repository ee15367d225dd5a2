/*
 * Matches WmLocationView instances only, which is the same test as CompanionLocationTypePredicate.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmLocationView
import com.xiaomi.json.parser.data.wminterface.IWmView

object ConfigLocationTypePredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmLocationView
    }

}
