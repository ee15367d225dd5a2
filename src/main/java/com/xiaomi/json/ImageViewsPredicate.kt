/*
 * Matches every WmImageView whatever its id, so it also covers the "custom_icon" and
 * "custom_signature" images.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmImageView
import com.xiaomi.json.parser.data.wminterface.IWmView

object ImageViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmImageView
    }

}
