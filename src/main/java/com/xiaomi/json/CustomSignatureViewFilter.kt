/*
 * Predicate that accepts a view only when it is a WmImageView with id "custom_signature", and
 * rejects every other view.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmImageView
import com.xiaomi.json.parser.data.wminterface.IWmView

internal object CustomSignatureViewFilter: (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean = it is WmImageView && it.id == "custom_signature"
}
