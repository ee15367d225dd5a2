/*
 * Maps the running device to a row of capability flags and answers which refocus algorithm and
 * native libraries apply. On first access the object scans SupportDevice for an entry whose name
 * equals Build.DEVICE and caches it; each flag query reads that cached entry and returns false
 * when nothing matched. Two queries also return true for one model and device pair regardless of
 * the table, and isMiAlgoVendor checks the device name directly.
 */
package com.miui.extraphoto.refocus.config

import android.os.Build

object RefocusAccessUtils {
    /**
     * Null when Build.DEVICE matches no entry; it is assigned only in init.
     */
    private var item: SupportDevice? = null

    /**
     * Object initialization runs once, on first access, so the lookup finishes before any query
     * answers. Matching is on the constant name and is case-sensitive: a device reporting XIG07
     * matches, xig07 would not.
     */
    init {
        for (device in SupportDevice.entries) {
            if (Build.DEVICE == device.name) {
                item = device
                // Enum names are unique, so stopping at the first match loses nothing.
                break
            }
        }
    }

    @JvmStatic
    fun isSupport() = item != null

    /**
     * Unlisted devices get false here and in the other flag queries through the Elvis fallback.
     */
    @JvmStatic
    fun isMTK() = item?.mtk ?: false

    @JvmStatic
    fun isMiCameraAlgo() = item?.miCameraAlgo ?: false

    @JvmStatic
    fun useCameraLibrary() = item?.useCameraLibrary ?: false

    @JvmStatic
    fun useAncSingleBokehLibrary(): Boolean {
        // The emerald row has useAncSingleBokehLibrary false, so without this check model
        // 2502FRA65G on emerald would get false; other emerald models still do.
        if (Build.MODEL == "2502FRA65G" && Build.DEVICE == "emerald") {
            return true
        }
        return item?.useAncSingleBokehLibrary ?: false
    }

    @JvmStatic
    fun isMegvii() = item?.megvii ?: false

    @JvmStatic
    fun useMegviiCapRefocusLibrary(): Boolean {
        // Same override as above: emerald's row has useMegviiCapRefocusLibrary false, so only
        // model 2502FRA65G gets true there.
        if (Build.MODEL == "2502FRA65G" && Build.DEVICE == "emerald") {
            return true
        }
        return item?.useMegviiCapRefocusLibrary ?: false
    }

    /**
     * Ignores the table: true only on lapis, even though lapis also has a row.
     */
    @JvmStatic
    fun isMiAlgoVendor() = "lapis" == Build.DEVICE

    /**
     * Every row sets megviiSingle true, so this currently answers the same as isSupport.
     */
    @JvmStatic
    fun isMegviiSingle() = item?.megviiSingle ?: false

    /**
     * Entries pass all seven flags positionally in constructor order: megvii,
     * useMegviiCapRefocusLibrary, megviiSingle, miCameraAlgo, useCameraLibrary,
     * useAncSingleBokehLibrary, mtk; the defaults are never used.
     */
    enum class SupportDevice(val megvii: Boolean = false, val useMegviiCapRefocusLibrary: Boolean = false, val megviiSingle: Boolean = false, val miCameraAlgo: Boolean = false, val useCameraLibrary: Boolean = false, val useAncSingleBokehLibrary: Boolean = false, val mtk: Boolean = false) {
        /**
         * For example houji reads as megviiSingle, miCameraAlgo and useCameraLibrary true, all
         * else false.
         */
        houji(false, false, true, true, true, false, false),
        shennong(false, false, true, true, true, false, false),
        /**
         * In every row megvii and miCameraAlgo are opposite, so a listed device answers true to
         * exactly one of isMegvii and isMiCameraAlgo.
         */
        gold(true, false, true, false, false, false, true),
        iron(true, false, true, false, false, false, true),
        vermeer(false, false, true, true, true, false, false),
        manet(false, false, true, true, true, false, false),
        gale(true, false, true, false, false, false, true),
        gust(true, false, true, false, false, false, true),
        air(true, false, true, false, false, false, true),
        atmos(true, false, true, false, false, false, true),
        emerald(true, false, true, false, false, false, true),
        sapphire(true, false, true, false, false, false, false),
        sapphiren(true, false, true, false, false, false, false),
        aurora(false, false, true, true, true, true, false),
        sheng(false, false, true, true, true, false, false),
        ruyi(false, false, true, true, true, true, false),
        chenfeng(false, false, true, true, true, true, false),
        peridot(false, false, true, true, true, true, false),
        goku(false, false, true, true, true, true, false),
        moon(true, false, true, false, false, false, true),
        tides(true, false, true, false, false, false, true),
        breeze(true, false, true, false, false, false, false),
        rothko(false, false, true, true, true, true, true),
        degas(false, false, true, true, true, true, true),
        XIG07(false, false, true, true, true, true, true),
        beryl(true, true, true, false, false, true, true),
        citrine(true, true, true, false, false, true, true),
        malachite(false, false, true, true, false, true, true),
        lake(true, true, true, false, false, true, true),
        pond(true, true, true, false, false, true, true),
        flame(true, true, true, false, false, true, false),
        blaze(true, true, true, false, false, true, false),
        amethyst(false, false, true, true, true, true, false),
        muyu(true, false, true, false, false, true, false),
        uke(true, false, true, false, false, true, false),
        haotian(false, false, true, true, true, true, false),
        dada(false, false, true, true, true, true, false),
        warm(true, true, true, false, false, true, false),
        zorn(false, false, true, true, true, true, false),
        miro(false, false, true, true, true, true, false),
        obsidian(true, true, true, false, false, true, true),
        tanzanite(true, true, true, false, false, true, true),
        xuanyuan(false, false, true, true, true, true, false),
        dijun(false, false, true, true, true, true, false),
        rodin(false, false, true, true, true, true, true),
        jinghu(true, true, true, false, false, true, false),
        bixi(false, false, true, true, true, true, false),
        onyx(false, false, true, true, true, true, false),
        spring(true, true, true, false, false, true, false),
        luming(false, false, true, true, true, true, false),
        violin(true, true, true, false, false, true, false),
        dali(false, false, true, true, true, true, true),
        klimt(false, false, true, true, true, true, true),
        goya(false, false, true, true, true, true, true),
        turner(true, true, true, false, false, true, true),
        dew(true, true, true, false, false, true, true),
        creek(true, true, true, false, false, true, false),
        tornado(true, true, true, false, false, true, true),
        lapis(false, false, true, true, true, true, true),
        kunzite(true, true, true, false, false, true, false),
        popsicle(false, false, true, true, true, true, false),
        pudding(false, false, true, true, true, true, false),
        pandora(false, false, true, true, true, true, false),
        flourite(false, false, true, true, true, true, false),
        flute(true, true, true, false, false, true, false),
        organ(true, true, true, false, false, true, false),
        piano(true, true, true, false, false, true, false),
        yupei(true, true, true, false, false, true, false),
        annibale(false, false, true, true, true, true, false),
        myron(false, false, true, true, true, true, false),
        charoite(true, true, true, false, false, true, true),
        spinel(true, true, true, false, false, true, true),
        nezha(false, false, true, true, true, true, false),
        klee(false, false, true, true, true, true, true),
        pecan(false, false, true, true, true, true, false),
        somalia(true, true, true, false, false, true, false),
        arctic(true, true, true, false, false, true, false),
        dash(false, false, true, true, true, true, true),
        mist(true, true, true, false, false, true, false),
        zephyr(true, true, true, false, false, true, false),
        warhol(false, false, true, true, true, true, true),
        chagall(false, false, true, true, true, true, true),
        prague(false, false, true, true, true, true, true),
        yili(true, true, true, false, false, true, true)
    }
}
