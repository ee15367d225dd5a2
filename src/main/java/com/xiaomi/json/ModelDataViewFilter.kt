/*
 * Predicate that accepts any WmModelView and rejects every other view kind.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmModelView
import com.xiaomi.json.parser.data.wminterface.IWmView

internal object ModelDataViewFilter : (IWmView) -> Boolean {
    override fun invoke(it: IWmView) = it is WmModelView
}
