/*
 * Accepts every view unconditionally, so filtering with it keeps the whole input.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wminterface.IWmView

object OptionalMixTextPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return true
    }

}
