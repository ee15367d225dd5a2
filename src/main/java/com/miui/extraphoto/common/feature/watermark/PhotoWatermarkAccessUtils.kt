/*
 * Decides whether the running device may show the Leica watermark by testing Build.DEVICE against
 * fixed name lists. isLeicaDeviceSupport ORs three clauses. Each clause pairs a membership test
 * with either a brand check or a test on the theme customization system property. Nothing is
 * cached, so every call reads Build and the property again.
 */
package com.miui.extraphoto.common.feature.watermark

import android.os.Build
import com.miui.extraphoto.common.compat.SystemPropertiesCompat
import java.util.Locale

/**
 * Stateless singleton holding immutable lists. Matching uses List.contains, which is exact and
 * case-sensitive, so "MIX Fold 3" and "MIX FOLD 3" count as different names and an entry must
 * equal Build.DEVICE character for character.
 */
object PhotoWatermarkAccessUtils {
    /**
     * A match here qualifies only when Build.BRAND, lowercased with Locale.ROOT, is "xiaomi". For
     * example, DEVICE "fuxi" with BRAND "Xiaomi" passes, while the same DEVICE with any other
     * brand fails this clause.
     */
    private val leicaValidList = listOf(
        "L1", "thor",
        "12S ULTRA", "L2S",
        "unicorn", "12S PRO", "L3S",
        "mayfly", "12S",
        "L18", "zizhan",
        "MIX FOLD 2", "M2",
        "nuwa", "13 PRO",
        "M3", "fuxi",
        "13", "M1",
        "ishtar", "13 ULTRA",
        "M18", "babylon",
        "MIX Fold 3", "N3",
        "houji", "14",
        "N2", "shennong",
        "14 PRO", "14 Pro Ti",
        "N1", "aurora",
        "14 ULTRA", "14 ULTRA TI",
        "N8", "ruyi",
        "MIX Flip", "N9",
        "chenfeng", "Civi 4 Pro",
        "14 Civi", "Civi 4Pro DisneyPrincess",
        "N18", "goku",
        "MIX Fold 4", "N12A",
        "degas", "XIG07",
        "14T", "O2",
        "haotian", "15 Pro",
        "O3", "dada",
        "15", "O1",
        "xuanyuan", "15 Ultra",
        "O2S", "dijun",
        "15S Pro", "O8",
        "bixi", "MIX Flip 2",
        "O9", "luming",
        "Civi 5 Pro", "O12U",
        "klimt", "15T Pro",
        "O12A", "goya",
        "15T", "popsicle",
        "pudding", "pandora",
        "nezha", "pecan",
    )

    private val xiaomiValidList = listOf(
        "P81", "piano",
        "P82", "yupei"
    )

    private val redmiValidList = listOf(
        "M16", "ruby",
        "Note 12 Pro", "Note 12 Pro 5G",
        "M16U", "rubypro",
        "Note 12 Pro+", "Note 12 Pro+ 5G",
        "M16U-200W", "rubyplus",
        "Note 12 DISCOVERY EDITION", "M16U-YIBO", "rubypro",
        "Note 12 YIBO EDITION",
        "K6A", "Note 12 Pro",
        "M11", "socrates",
        "K60", "M11A", "mondrian",
        "K60 Pro", "M11R", "rembrandt",
        "K60E",
        "M16T", "marble", "marblein",
        "Note 12 Turbo", "KSRN",
        "K7SR", "KSRL",
        "sea", "ocean",
        "Note 12S", "cezanne",
        "lmi", "lmipro",
        "lmiin", "lmiinpro",
        "phoenix", "phoenixin",
        "picasso", "picassoin",
        "ares", "aresin",
        "rubens", "matisse",
        "chopin", "sweet",
        "sweetin", "evergo",
        "viva", "vida",
        "pearl", "gold",
        "iron", "zircon",
        "garnet", "XIG05",
        "vermeer", "duchamp",
        "manet", "emerald",
        "sapphire", "sapphiren",
        "peridot", "moon",
        "tides", "breeze",
        "xaga", "xagapro",
        "xagain", "xagaproin",
        "beryl", "citrine",
        "malachite", "amethyst",
        "tanzanite", "obsidian",
        "zorn", "miro",
        "rodin", "onyx",
        "spring", "dali",
        "lapis", "kunzite",
        "flourite", "flute",
        "organ", "xun",
        "dizi", "ruan",
        "flare", "annibale",
        "myron", "charoite",
        "spinel", "turner",
        "klee", "dash"
    )

    private val redmiSpecialValidList = listOf(
        "apollo", "gauguin", "gauguinpro",
        "gauguininpro", "haydn", "haydnin",
        "pissarro", "pissarropro",
        "pissarroin", "pissarroinpro",
        "alioth", "aliothin",
        "munch", "diting", "ditingp",
        "camellia", "camellian",
        "ingres", "secret",
        "rosemary", "rosemaryp",
        "maltose", "veux", "peux",
        "fleur", "miel",
        "redwood", "redwoodin",
    )

    private val pocoValidList = listOf(
        "M16T", "marble", "marblein",
        "F5", "M11A", "mondrian",
        "F5 Pro", "N11", "vermeer",
        "F6 Pro", "N11A", "duchamp",
        "X6 Pro 5G", "N6", "N6P", "emerald",
        "M6 Pro", "N16P", "garnet",
        "X6 5G", "N17A", "gold",
        "X6 Neo 5G", "N16T", "peridot",
        "F6", "N19C", "moon", "tides",
        "M6", "N19", "breeze",
        "M6 Plus 5G", "O17", "O17P", "beryl", "citrine",
        "M7 Pro 5G", "O16P", "malachite",
        "X7", "O6", "obsidian",
        "O11", "zorn",
        "F7 Pro", "O11U", "miro",
        "F7 Ultra", "O10", "rodin",
        "X7 Pro", "O10U", "onyx",
        "F7", "O19", "spring",
        "M7 Plus 5G", "P17P", "kunzite",
        "P83P", "flute",
        "Pad M1", "P16UP", "flourite",
        "M8 Pro 5G", "P11", "annibale",
        "F8 Pro", "P11U", "myron",
        "F8 Ultra", "klee", "dash"
    )

    /**
     * No brand check applies to a match here. It qualifies only when the theme customization
     * property equals "Madrid" exactly. The call passes "" as its fallback argument, and "" cannot
     * equal "Madrid".
     */
    private val mixValidList = listOf(
        "N12", "rothko"
    )

    /**
     * The inverse rule applies here, with no brand check. A match qualifies unless the property is
     * exactly "NoMadrid", so any other value passes, including the "" fallback. For example,
     * "corot" with any value other than "NoMadrid" is supported.
     */
    private val mixSpecialValidList = listOf(
        "M12", "corot",
        "Redmi K60 Ultra", "Xiaomi 13T Pro",
        "M12A", "aristotle",
        "Xiaomi 13T"
    )

    /**
     * Leica watermark support: listed devices of the xiaomi brand, devices of [mixValidList] only with the
     * "Madrid" theme customization, devices of [mixSpecialValidList] unless it is "NoMadrid".
     */
    fun isLeicaDeviceSupport(): Boolean {
        // The || operators short-circuit from left to right. A property read happens only when the
        // earlier clauses failed and Build.DEVICE is in that clause's list. Because String.equals
        // is case-sensitive, a value of "madrid" would not satisfy the second clause.
        return (leicaValidList.contains(Build.DEVICE) &&
                "xiaomi" == Build.BRAND.lowercase(Locale.ROOT)) ||
                (mixValidList.contains(Build.DEVICE) &&
                        SystemPropertiesCompat.get("ro.boot.product.theme_customize", "")
                            .equals("Madrid")) ||
                (mixSpecialValidList.contains(Build.DEVICE) &&
                        !SystemPropertiesCompat.get("ro.boot.product.theme_customize", "")
                            .equals("NoMadrid"))
    }
}
