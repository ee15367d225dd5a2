/*
 * Matches views against an image id and an optional type that the caller supplies once, at
 * construction.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmImageView
import com.xiaomi.json.parser.data.wminterface.IWmView

class CustomIconTargetViewsByIdPredicate : (IWmView) -> Boolean {
    private val id: String?
    private val type: String?

    constructor(id: String?, type: String?) {
        this.id = id
        this.type = type
    }

    override fun invoke(it: IWmView): Boolean {
        // Either test alone is enough, and both use ==, so a null id or type can only match a view
        // whose value is also null.
        return (it is WmImageView && it.id == this.id) || it.settingOptionalType == this.type
    }

}
