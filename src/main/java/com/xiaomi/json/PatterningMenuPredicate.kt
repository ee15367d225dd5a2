/*
 * Returns true for any view, so a filter using it removes nothing from the input.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wminterface.IWmView

object PatterningMenuPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return true
    }

}
