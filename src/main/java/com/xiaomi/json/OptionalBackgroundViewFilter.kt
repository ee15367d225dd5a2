/*
 * Predicate that accepts only WmLayout views whose isBackgroundOptional flag is true.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmLayout
import com.xiaomi.json.parser.data.wminterface.IWmView

internal object OptionalBackgroundViewFilter: (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean = it is WmLayout && it.isBackgroundOptional
}
