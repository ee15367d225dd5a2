/*
 * Predicate that accepts any WmGreetingTextView and rejects every other view kind.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmGreetingTextView
import com.xiaomi.json.parser.data.wminterface.IWmView

internal object GreetingTextViewFilter : (IWmView) -> Boolean {
    override fun invoke(it: IWmView) = it is WmGreetingTextView
}
