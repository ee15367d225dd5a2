/*
 * Predicate that matches a WmSimpleTextView with the given id, or any view whose setting type
 * equals the given type.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmSimpleTextView
import com.xiaomi.json.parser.data.wminterface.IWmView

internal class SimpleTextTargetViewFilter(private val id: String, private val type: String) :
    (IWmView) -> Boolean {
    override fun invoke(view: IWmView): Boolean {
        // Because && binds tighter than ||, the type test alone can match views of any class.
        return view is WmSimpleTextView && view.id == id || view.settingOptionalType == type
    }
}
