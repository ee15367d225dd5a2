/*
 * Decides once, from Build.DEVICE, whether the current device is listed and which of its two
 * feature flags apply, and separately whether it is on a short cache list. The init block matches
 * the device name against the enum and the string array and stores the results in two private
 * vars. The four @JvmStatic getters only read those vars, so their answers never change after the
 * object is first touched.
 */
package com.miui.extraphoto.docphoto.document

import android.os.Build

object DocPhotoAccessUtils {
    /**
     * An entry matches only when its name equals Build.DEVICE exactly, case included. moer
     * defaults to true and handwrite to false. So cas means (true, false), qssi(false) means
     * (false, false) and yudi(handwrite=true) means (true, true). Entries such as beryl(true,
     * false) or arctic(false, false) spell out what the defaults or a single false would already
     * give.
     */
    enum class SupportDevice(
        val moer: Boolean = true,
        val handwrite: Boolean = false
    ) {
        qssi(false),

        cmi(), umi(), lmi(), lmiin(), lmipro(), lmiinpro(),

        curtana(false),
        curtana_in1(false),
        curtanacn(false),
        durandal(false),
        excalibur(false),
        joyeuse(false),
        gram(false),

        monet(false), monetin(false), vangogh(false), merlin(false), merlinin(false), cepheus(false), crux(
            false
        ),
        tucana(false), atom(false), bomb(false),

        picasso(false), picassoin(false), phoenix(false), phoenixin(false),

        davinci(false), davinciin(false), grus(false),
        raphael(false), raphaelin(false), cas, toco(false), tocoin(false),

        apollo,

        cezanne(false),
        gauguin(false), gauguinpro(false), gauguininpro(false),
        surya(false), karna(false),
        cannon(false), cannong(false),

        lime(false),

        citrus(false),
        odin, venus,
        cetus(false),
        star, mars,
        courbet(false), courbetin(false),
        sweet(false),sweetin(false),
        haydn, alioth,
        rainbow(false),
        mojito(false),
        sunny(false),
        rosemary(false),
        maltose(false),
        rosemaryp(false),
        secret(false),
        renoir, thyme,
        ares(false),
        aresin(false),
        lemon(false),
        pomelo(false),
        haydnin, aliothin,
        chopin(false),
        camellia(false),
        camellian(false),
        vayu(false),
        bhima(false),
        biloba(false),
        enuma,
        elish,
        nabu,
        argo,
        agate(false), amber(false),
        vili, lisa,
        evergo(false),
        evergreen(false),
        pissarro(false), pissarropro(false), pissarroin(false), pissarroinpro(false),
        mona,
        zeus, psyche, ingres, poussin,
        cupid,
        fleur(false), miel(false),
        veux(false), peux(false), viva(false), vida(false), spes(false), spesn(false),
        munch, rubens, matisse,
        thor, loki,
        light(false), thunder(false),
        zizhan, taoyao, zijin,
        opal(false), frost(false),
        xaga, xagapro, xagain, xagaproin,
        mayfly,
        unicorn,
        daumier, plato,
        diting, ditingp,
        dagu,
        rock(false), stone(false), yunluo(false),
        ziyi,
        nuwa(true, true), fuxi(true, true),
        ruby(false), rubypro(false), rubyplus(false),
        moonstone(false), sunstone(false),
        redwood, redwoodin,
        rembrandt(true, true), socrates(true, true), mondrian(true, true), topaz(false), tapas(false),
        marble, marblein,
        ishtar(true, true), liuqin(true, true), pipa(true, true),
        sea(false), ocean(false),
        yuechu(true, true), babylon(true, true), pearl(true, true),
        xun(false),
        aristotle(true, true), XIG04(true, true),
        corot(true, true), yudi(handwrite=true), zircon(true, true), garnet(handwrite=true),
        houji(handwrite=true), shennong(handwrite=true),
        gold(false), iron(false),
        vermeer(true, true), manet(handwrite=true),
        emerald,
        sapphire, sapphiren,
        aurora(true, true), sheng(true, true), ruyi(true, true), chenfeng(true, true), peridot(true, true), goku(true, true),
        moon(false), tides(false),
        dizi(true, true), ruan(true, true),
        breeze,
        rothko(true, true), degas(true, true), XIG07(true, true),
        flare(false), spark(false),
        beryl(true, false), citrine(true, false),
        malachite(true, true), amethyst(true, true), muyu(true, true), uke(true, true), haotian(true, true), dada(true, true), zorn(true, true), miro(true, true), obsidian(true, true),
        tanzanite(true, false), xuanyuan(true, true), dijun(true, true),
        rodin(true, true), jinghu(true, true), bixi(true, true),
        taiko(false), koto(false),
        onyx(true, true), spring,
        luming(true, true), violin(true, true), dali(true, true), klimt(true, true), goya(true, true), turner(true, true),
        creek,
        lapis(true, true), kunzite(true, true), popsicle(true, true), pudding(true, true), pandora(true, true),
        flourite(true, true), flute(true, true), organ(true, true), piano(true, true),
        yupei(true, true), annibale(true, true),
        myron(true, true), charoite(true, true), spinel(true, true),
        nezha(true, true), klee(true, true), pecan(true, true), dash(true, true), mist(true, true), zephyr(true, true), warhol(true, true),
        chagall(true, true),
        arctic(false, false),
        guitar(false, false),
        erhu(false, false),
        prague(true, true), yili(true, true),
    }

    /**
     * Holds the matched entry, or null when the device name is not listed; null makes all three
     * feature getters return false. Its initializer runs before the init block, so it cannot
     * overwrite the value set there.
     */
    private var item: SupportDevice? = null

    /**
     * Set only by the init block's second loop, whether or not item matched.
     */
    private var useCache = false

    // 需要使用缓存的设备
    private val sUseCacheList = arrayOf("yunluo", "spes", "spesn", "xun")

    /**
     * True for any listed entry, even one whose flags are both false, such as qssi or arctic, so
     * true here does not imply either feature flag.
     */
    @JvmStatic
    fun isSupport(): Boolean {
        return item != null
    }

    /**
     * Returns false for unlisted devices; for a listed one it returns the entry's moer value, e.g.
     * true for cmi through the default and false for curtana.
     */
    @JvmStatic
    fun isSupportMoer(): Boolean {
        return item?.moer ?: false
    }

    /**
     * Only entries given handwrite true explicitly report true, e.g. nuwa or garnet;
     * garnet(handwrite=true) keeps moer at its default true.
     */
    @JvmStatic
    fun isSupportHandwrite(): Boolean {
        return item?.handwrite ?: false
    }

    /**
     * Reflects only whether Build.DEVICE is in the cache array; it does not consult item.
     */
    @JvmStatic
    fun isNeedUseCache(): Boolean {
        return useCache
    }

    /**
     * Runs once on first access, after the properties declared above it, so sUseCacheList is
     * already filled when the second loop reads it; moving the array below this block would leave
     * it unset here. Enum names are unique, so the first loop finds at most one match and break
     * only stops early.
     */
    init {
        for (device in SupportDevice.values()) {
            if (Build.DEVICE == device.name) {
                item = device
                break
            }
        }

        // A plain string comparison, so useCache can be set whether or not an enum entry matched;
        // each of the four names listed is also an enum entry.
        for (device in sUseCacheList) {
            if (Build.DEVICE == device){
                useCache = true
                break
            }
        }
    }
}
