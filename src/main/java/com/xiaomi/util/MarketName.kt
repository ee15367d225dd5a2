/*
 * Derives a brand logo and a model name from the ro.product.marketname system property, using
 * "XIAOMI PHONE" when the property is unset. The first word picks the logo, and the rest of the
 * string becomes the name.
 */
package com.xiaomi.util

import com.xiaomi.camera.util.SystemProperties
import com.xiaomi.pendant.utils.MakerUtil
import java.util.Locale

object MarketName {

    private const val TAG = "MarketName"

    fun getMarketName(): Pair<String, String> {
        // Split into brand and the rest of the name at the first space
        val marketName = SystemProperties.get("ro.product.marketname", "XIAOMI PHONE")
            .split(" ", limit = 2)
        Log.d(TAG, "marketName = [$marketName]")
        val logo = getBrand(marketName[0])
        // 部分手机marketName只有一段
        val name = if (marketName.size > 1) {
            marketName[1]
        } else {
            "PHONE"
        }
        return Pair(logo, name)
    }

    private fun getBrand(name: String): String {
        val uppercaseName = name.uppercase(Locale.ROOT)
        // The root locale keeps uppercasing the same in every locale; any word matching neither
        // LOGO_READMI nor LOGO_POCO falls back to LOGO_XIAOMI.
        return when (uppercaseName) {
            MakerUtil.LOGO_READMI -> MakerUtil.LOGO_READMI
            MakerUtil.LOGO_POCO -> MakerUtil.LOGO_POCO
            else -> MakerUtil.LOGO_XIAOMI
        }
    }

}
