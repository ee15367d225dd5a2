/*
 * Predicate that accepts any WmLocationView, testing by type alone and never by id.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmLocationView
import com.xiaomi.json.parser.data.wminterface.IWmView

internal object LocationAddressViewFilter : (IWmView) -> Boolean {
    override fun invoke(it: IWmView) = it is WmLocationView
}
