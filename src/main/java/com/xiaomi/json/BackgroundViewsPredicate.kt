/*
 * Matches a view exactly when it is a WmLayout instance, and ignores all of its settings.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmLayout
import com.xiaomi.json.parser.data.wminterface.IWmView

object BackgroundViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmLayout
    }

}
