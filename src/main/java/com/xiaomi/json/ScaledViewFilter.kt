/*
 * Predicate that accepts image and text views whose supportScale flag is set, and rejects every
 * other view kind.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmImageView
import com.xiaomi.json.parser.data.wmimp.view.WmTextView
import com.xiaomi.json.parser.data.wminterface.IWmView

internal object ScaledViewFilter : (IWmView) -> Boolean {
    /**
     * The smart cast in each branch reads supportScale from that branch's own view type.
     */
    override fun invoke(it: IWmView): Boolean = when(it) {
        is WmImageView -> it.supportScale
        is WmTextView -> it.supportScale
        else -> false
    }
}
