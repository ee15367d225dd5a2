/*
 * Loads several groups of native libraries once, in the class's static initializer, and answers
 * which photo features can run for a given photo. Each Algo wrapper calls System.loadLibrary for
 * its libraries and records success in its integrated flag. A LinkageError is logged and leaves
 * the flag false, so the app keeps running without that feature. The support methods map the
 * photo's exif group value, and for relighting a version number, to the wrapper or pair of
 * wrappers whose flags must be true. DeviceManager can veto some features by device.
 */
package com.miui.extraphoto.refocus.manager;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public class AlgoManager {
    private static final String TAG = "AlgoManager";
    private static Algo sArcSoft = new ArcSoftAlgo();
    private static Algo sMiBrainSingleBokeh = new MiBrainSingleBokehAlgo();
    private static Algo sMiBrainRelighting = new MiBrainRelightingAlgo();
    private static Algo sMiCameraDualBokeh = new MiCameraDualBokehAlgo();
    private static Algo sMegviiBokeh = new MegviiBokehAlgo();

    static {
        // The field initializers above run before this block, so every wrapper exists when its
        // load() is called. Each load catches its own LinkageError, so one failing group does not
        // stop the later ones.
        sArcSoft.load();
        sMiBrainRelighting.load();
        sMiBrainSingleBokeh.load();
        sMiCameraDualBokeh.load();
        sMegviiBokeh.load();
    }

    /**
     * A null or empty group value is answered by sArcSoft, the same as "portrait". Any value not
     * listed, for example "soft-portrait", returns false.
     */
    public static boolean supportAdjust(String exifGroupValue) {
        if (TextUtils.isEmpty(exifGroupValue)) {
            return sArcSoft.integrated();
        }
        switch (exifGroupValue) {
            case "mi_portrait":
                return sMiCameraDualBokeh.integrated();
            case "portrait":
                return sArcSoft.integrated();
            case "soft-portrait-enc":
                return sMiBrainSingleBokeh.integrated();
            case "megvii_portrait":
            case "megvii_portrait_google":
                return sMegviiBokeh.integrated();
        }
        return false;
    }

    /**
     * The device checks can veto the feature first. After them exifGroupValue must be non-null,
     * because a switch on a null String throws NullPointerException.
     */
    public static boolean supportDynamic(String exifGroupValue) {
        if (DeviceManager.isMeituDevice()) {
            return false;
        }
        if (DeviceManager.isShieldDynamic()) {
            return false;
        }
        switch (exifGroupValue) {
            case "mi_portrait":
                return sMiCameraDualBokeh.integrated();
            case "portrait":
                return sArcSoft.integrated();
        }
        return false;
    }

    /**
     * Only versions 0 and 1 take this path, but a null or empty group value returns sArcSoft's
     * flag whatever the version. For "soft-portrait-enc" both the single-bokeh libraries and
     * sArcSoft's must have loaded.
     */
    public static boolean supportRelighting(String exifGroupValue, int relightingVersion) {
        if (DeviceManager.isMeituDevice()) {
            return false;
        }
        if (TextUtils.isEmpty(exifGroupValue)) {
            return sArcSoft.integrated();
        }
        if (relightingVersion == 0 || relightingVersion == 1) {
            switch (exifGroupValue) {
                case "soft-portrait":
                    return sArcSoft.integrated();
                case "soft-portrait-enc":
                    return sMiBrainSingleBokeh.integrated() &&
                            sArcSoft.integrated();
                case "portrait":
                    return sArcSoft.integrated();
            }
        }
        return false;
    }

    /**
     * Only version 2 qualifies, and each listed group needs its own bokeh wrapper plus
     * sMiBrainRelighting. For example, "megvii_portrait" returns false here even though
     * supportAdjust accepts it.
     */
    public static boolean supportMovieRelighting(String exifGroupValue, int relightingVersion) {
        if (TextUtils.isEmpty(exifGroupValue)) {
            return false;
        }
        if (relightingVersion == 2) {
            switch (exifGroupValue) {
                case "mi_portrait":
                    return sMiCameraDualBokeh.integrated() &&
                            sMiBrainRelighting.integrated();
                case "soft-portrait-enc":
                    return sMiBrainSingleBokeh.integrated() &&
                            sMiBrainRelighting.integrated();
                case "portrait":
                    return sArcSoft.integrated() &&
                            sMiBrainRelighting.integrated();
                case "megvii_portrait_google":
                    return sMegviiBokeh.integrated() &&
                            sMiBrainRelighting.integrated();
            }
        }
        return false;
    }

    public static boolean isSupportMeituEffect() {
        // The cast holds because the field initializer assigns an ArcSoftAlgo to sArcSoft.
        return ((ArcSoftAlgo) sArcSoft).sSupportMeituEffect;
    }

    /**
     * AlgoManager calls load() once per instance. integrated() then reports whether that load
     * succeeded.
     */
    public interface Algo {
        void load();

        boolean integrated();
    }

    public static abstract class AbstractAlgo implements Algo {
        /**
         * Starts false and is set only by a subclass's load() after its libraries load. A wrapper
         * whose load failed reports not integrated.
         */
        boolean mIntegrated = false;

        @Override
        public boolean integrated() {
            return mIntegrated;
        }
    }

    public static class ArcSoftAlgo extends AbstractAlgo {

        public boolean sSupportMeituEffect;

        @Override
        public void load() {
            try {
                System.loadLibrary("gallery_mpbase");
                System.loadLibrary("gallery_arcsoft_portrait_lighting_c");
                System.loadLibrary("gallery_arcsoft_portrait_lighting");
                System.loadLibrary("gallery_arcsoft_dualcam_refocus");
                System.loadLibrary("refocus");
                // Set after the five base libraries but before refocus_meitu. If only that last
                // library fails, integrated() is still true while sSupportMeituEffect stays false.
                mIntegrated = true;
                System.loadLibrary("refocus_meitu");
                sSupportMeituEffect = true;
            } catch (LinkageError error) {
                // Any LinkageError from the try block lands here, not only one from refocus_meitu.
                Log.e(TAG, String.format("load meitu failed device : %s", Build.DEVICE), error);
            }
        }
    }

    public static class MiBrainSingleBokehAlgo extends AbstractAlgo {
        @Override
        public void load() {
            try {
                System.loadLibrary("refocus_mibokeh");
                mIntegrated = true;
            } catch (LinkageError error) {
                Log.e(TAG, String.format("load brain single bokeh failed device : %s", Build.DEVICE), error);
            }
        }
    }

    public static class MiBrainRelightingAlgo extends AbstractAlgo {
        @Override
        public void load() {
            try {
                System.loadLibrary("relight_only_extraphoto");
                System.loadLibrary("mibrain_relighting_jni");
                mIntegrated = true;
            } catch (LinkageError error) {
                Log.e(TAG, String.format("load brain relighting failed device : %s", Build.DEVICE), error);
            }
        }
    }

    public static class MiCameraDualBokehAlgo extends AbstractAlgo {
        @Override
        public void load() {
            try {
                System.loadLibrary("mialgo_utils_extraphoto");
                System.loadLibrary("miphone_bokeh_dynSpot");
                System.loadLibrary("miphone_refocus_bokeh");
                System.loadLibrary("micamera_dual_bokeh_jni");
                // Reached only once all four libraries have loaded in order. A failure at any of
                // them leaves the flag false.
                mIntegrated = true;
            } catch (LinkageError error) {
                Log.e(TAG, String.format("load camera dual bokeh failed device : %s", Build.DEVICE), error);
            }
        }
    }

    public static class MegviiBokehAlgo extends AbstractAlgo {
        @Override
        public void load() {
            try {
                System.loadLibrary("wa_refocus_extraphoto");
                System.loadLibrary("megvii_bokeh_jni");
                mIntegrated = true;
            } catch (LinkageError error) {
                Log.e(TAG, String.format("load camera dual bokeh failed device : %s", Build.DEVICE), error);
            }
        }
    }
}
