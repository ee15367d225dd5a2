/*
 * Predicate that accepts any WmTimeView and rejects every other view kind.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmTimeView
import com.xiaomi.json.parser.data.wminterface.IWmView

internal object TimeDataViewFilter : (IWmView) -> Boolean {
    override fun invoke(it: IWmView) = it is WmTimeView
}
