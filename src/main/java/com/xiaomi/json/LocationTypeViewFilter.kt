/*
 * Predicate that accepts every WmLocationView, with the same test as the other location filters.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmLocationView
import com.xiaomi.json.parser.data.wminterface.IWmView

internal object LocationTypeViewFilter : (IWmView) -> Boolean {
    override fun invoke(it: IWmView) = it is WmLocationView
}
