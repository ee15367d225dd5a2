/*
 * Predicate that accepts any WmExifView and rejects every other view kind.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmExifView
import com.xiaomi.json.parser.data.wminterface.IWmView

internal object ExifDataViewFilter : (IWmView) -> Boolean {
    override fun invoke(it: IWmView) = it is WmExifView
}
