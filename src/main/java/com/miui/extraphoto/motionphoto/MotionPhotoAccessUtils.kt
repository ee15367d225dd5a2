/*
 * Answers two device questions for motion photos. Overall support comes from MiLivePhotoTools, not
 * from the enum. The enum only feeds isMTK: the init block matches Build.DEVICE against entry
 * names once and keeps the matching entry in a private var.
 */
package com.miui.extraphoto.motionphoto

import android.os.Build
import com.xiaomi.livephoto.MiLivePhotoTools

object MotionPhotoAccessUtils {
    /**
     * mtk defaults to false, so only entries written with (true), such as cezanne or xaga, report
     * true. Unlisted devices also report false.
     */
    enum class SupportDevice(
        val mtk: Boolean = false
    ) {
        cepheus, raphael, raphaelin, hercules, crux, tucana, phoenix, phoenixin, draco,
        qssi, cmi, umi, lmi, lmiin, lmipro, lmiinpro,
        picasso, picassoin, monet, monetin, vangogh, cas, apollo, cezanne(true),
        gauguin, gauguinpro, gauguininpro,
        lime,
        venus,cetus,
        star,mars,
        sweet,sweetin,
        haydn,alioth,aliothin,
        renoir,thyme,
        ares(true), aresin(true), lemon, pomelo, chopin(true),
        odin, enuma, elish, nabu, argo, agate(true), amber(true),
        lisa, mona,
        pissarro(true), pissarropro(true), pissarroin(true), pissarroinpro(true),
        zeus, psyche, ingres, poussin, cupid, munch, rubens(true), matisse(true), veux, peux,
        thor, loki,
        zizhan, zijin,
        xaga(true), xagapro(true), xagain(true), xagaproin(true), mayfly, unicorn,
        daumier(true), plato(true),
        diting, ditingp,
        dagu,
        ziyi, nuwa, fuxi,
        ruby(true), rubypro(true), rubyplus(true),
        rembrandt(true), socrates, mondrian,
        redwood, redwoodin,
        marble, marblein,
        ishtar, liuqin, pipa,
        yuechu(true), babylon, pearl(true),
        corot(true), yudi,
        zircon(true), garnet,
        houji, shennong,
        vermeer, manet,
        aurora, sheng, ruyi, chenfeng,
        peridot, goku,
        rothko(true), degas(true), XIG07(true),
        malachite(true), amethyst, beryl(true), citrine(true), muyu, uke,
        haotian, dada, zorn, miro,
        xuanyuan, dijun,
        rodin(true), dali(true), klimt(true), goya(true), turner(true),
        dew(true), tornado(true), lapis(true), kunzite, popsicle, pudding,
        pandora, flourite, flute, organ,
        piano, yupei, annibale, myron,
        charoite(true), spinel(true), nezha, klee(true), dash(true), mist, zephyr, warhol(true), chagall(true),
        prague(true), yili(true)
    }

    private var item: SupportDevice? = null

    @JvmStatic
    fun isSupport(): Boolean {
        // Ignores item, so a device can be supported here without an enum entry, and a listed
        // device can still be reported unsupported.
        return MiLivePhotoTools.isDeviceSupportLivePhoto()
    }

    @JvmStatic
    fun isMTK(): Boolean {
        return item?.mtk ?: false
    }

    /**
     * Runs on first access, after item is initialized to null, so the match it stores is not
     * overwritten. Names are unique, so at most one entry matches and break only ends the loop
     * early.
     */
    init {
        for (device in SupportDevice.values()) {
            if (Build.DEVICE == device.name) {
                item = device
                break
            }
        }
    }
}
