/*
 * Mutable holder for the name pieces that MakerUtil.getFormatProductName fills in and returns.
 */
package com.xiaomi.pendant.bean

data class FilmWatermarkProductBean(
    var series: String?,
    var versionNumber: String?,
    var versionNumberColor: String?,
    var versionName: String?
)
