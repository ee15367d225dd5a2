/*
 * Treats a view as an exif target when it is a WmExifView or its settingOptionalType equals
 * "type_exif".
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wmimp.view.WmExifView
import com.xiaomi.json.parser.data.wminterface.IWmView

object ExifTargetViewsPredicate : (IWmView) -> Boolean {
    override fun invoke(it: IWmView): Boolean {
        return it is WmExifView || it.settingOptionalType == "type_exif"
    }

}
