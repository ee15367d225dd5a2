/*
 * Predicate that matches a view whose id is "mix_text_" plus mixId or whose setting type is
 * "type_mix_text_" plus mixId.
 */
package com.xiaomi.json

import com.xiaomi.json.parser.data.wminterface.IWmView

/**
 * When mixId is null, both branches fail, so no view matches.
 */
internal class MixTextViewMatcher(private val mixId: String?) : (IWmView) -> Boolean {
    override fun invoke(it: IWmView) =
        mixId != null && it.id == "mix_text_$mixId"
                || mixId != null && it.settingOptionalType == "type_mix_text_$mixId"

}
