/*
 * Decides whether the refocus adjust effect can run for a photo's portrait type by checking which
 * native algorithm libraries loaded. It keeps one Algo object per library set. The static block
 * loads four of them as soon as the class initializes, while MegviiBokehAlgo and the two
 * single-portrait modules load only when supportAdjust first selects them. Each load call checks a
 * RefocusAccessUtils condition and loads its libraries in a fixed order. It sets the integrated
 * flag only after every load has returned and catches LinkageError, so a missing library just
 * leaves that module unavailable.
 */
package com.miui.extraphoto.refocus.algorithm;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.miui.extraphoto.refocus.config.RefocusAccessUtils;

public abstract class AlgoManager {
    private static final Algo sArcSoft = new ArcSoftAlgo();
    private static final Algo sMiCameraAlgoBokeh = new MiCameraAlgoBokeh();
    private static final Algo sMiCameraAlgoCompatBokeh = new MiCameraAlgoBokehCompat();
    private static final Algo sMegviiRefocus = new MegviiRefocusAlgo();
    private static final Algo sMegviiBokeh = new MegviiBokehAlgo();
    private static final Algo sMegviiSingleBokeh = new MegviiSingleBokehAlgo();
    private static final Algo sMegviiSingleRefocus = new MegviiSingleRefocusAlgo();

    static {
        sArcSoft.load();
        sMiCameraAlgoCompatBokeh.load();
        sMiCameraAlgoBokeh.load();
        sMegviiRefocus.load();
    }

    public static boolean supportAdjust(String type, boolean newStyle) {
        // TextUtils.isEmpty covers both null and an empty string, so photos without a type fall
        // back to the ArcSoft check.
        if (TextUtils.isEmpty(type)) {
            return sArcSoft.integrated();
        }
        switch (type) {
            case "mi_portrait":
                // newStyle picks the newer library only when the access check also allows it;
                // otherwise the compat module answers.
                if (newStyle && RefocusAccessUtils.useCameraLibrary()) {
                    return sMiCameraAlgoBokeh.integrated();
                }
                return sMiCameraAlgoCompatBokeh.integrated();
            case "megvii_portrait_google":
            case "megvii_portrait": {
                Algo algo;
                if (newStyle && RefocusAccessUtils.useMegviiCapRefocusLibrary()) {
                    algo = AlgoManager.sMegviiBokeh;
                } else {
                    algo = sMegviiRefocus;
                }
                // A module that never loaded, or failed before, is loaded again on each call until
                // it succeeds; once mIntegrated is true no further load happens.
                if (!algo.integrated()) {
                    algo.load();
                }
                return algo.integrated();
            }
            case "megvii_single_portrait": {
                Algo algo;
                if (newStyle && RefocusAccessUtils.useAncSingleBokehLibrary()) {
                    algo = sMegviiSingleBokeh;
                } else {
                    algo = sMegviiSingleRefocus;
                }
                if (!algo.integrated()) {
                    algo.load();
                }
                return algo.integrated();
            }
            case "portrait":
                return sArcSoft.integrated();
            // Any other type string reports the adjust effect as unsupported without loading
            // anything.
            default:
                return false;
        }
    }


    /**
     * 算法模块接口
     */
    public interface Algo {

        /**
         * 加载算法模块库
         */
        void load();

        /**
         * 查询算法模块是否可用
         */
        boolean integrated();
    }

    /**
     * 算法模块抽象层
     * 提供默认的是否可用实现{@link #integrated}
     */
    public static abstract class AbstractAlgo implements Algo {
        /**
         * Starts false; load sets it to true after its libraries load, and nothing in this class
         * resets it.
         */
        boolean mIntegrated;

        @Override
        public boolean integrated() {
            return mIntegrated;
        }
    }

    public static class MiCameraAlgoBokehCompat extends AbstractAlgo {
        @Override
        public void load() {
            try {
                // When the device check is false, nothing is loaded or logged and the module stays
                // unavailable.
                if (RefocusAccessUtils.isMiCameraAlgo()) {
                    if (RefocusAccessUtils.isMTK()) {
                        System.loadLibrary("mialgo_utils_mtk");
                    } else {
                        System.loadLibrary("mialgo_utils_extraphoto");
                    }
                    // The utility and algorithm libraries go before the JNI wrapper so they are
                    // already in the process when it links; if a later load throws, the earlier
                    // ones stay loaded but mIntegrated stays false.
                    System.loadLibrary("miphone_refocus_bokeh");
                    System.loadLibrary("micamera_dual_bokeh_jni");
                    mIntegrated = true;
                    Log.w("AlgoManager", "load mi refocus success.");
                }
            } catch (LinkageError e) {
                Log.e("AlgoManager", String.format("load camera algo compat bokeh failed device : %s", Build.DEVICE), e);
            }
        }
    }

    public static class MiCameraAlgoBokeh extends AbstractAlgo {
        @Override
        public void load() {
            try {
                if (RefocusAccessUtils.isMiCameraAlgo()) {
                    if (RefocusAccessUtils.isMiAlgoVendor()) {
                        // System.load needs an absolute file path, whereas loadLibrary maps a bare
                        // name to lib<name>.so in the app's library paths; isMiAlgoVendor chooses
                        // between the vendor and odm partitions.
                        System.load("/vendor/lib64/libmiphone_capture_bokeh.so");
                    } else {
                        System.load("/odm/lib64/libmiphone_capture_bokeh.so");
                    }
                    System.loadLibrary("mi_portrait_jni");
                    Log.w("AlgoManager", "load mi_portrait new bokeh success");
                    mIntegrated = true;
                    Log.w("AlgoManager", "load mi bokeh success.");
                }
            } catch (LinkageError e) {
                Log.e("AlgoManager", String.format("load camera algo bokeh failed device : %s", Build.DEVICE), e);
            }
        }
    }

    public static class MegviiBokehAlgo extends AbstractAlgo {
        @Override
        public void load() {
            try {
                if (RefocusAccessUtils.isMegvii()) {
                    // Loaded by absolute path from /vendor before the JNI wrapper, which
                    // loadLibrary finds by name.
                    System.load("/vendor/lib64/libwa_cap_refocus.so");
                    System.loadLibrary("megvii_bokeh_jni");
                    mIntegrated = true;
                    Log.w("AlgoManager", "load megv bokeh success.");
                }
            } catch (LinkageError e) {
                Log.e("AlgoManager", String.format("load megvii bokeh failed device : %s", Build.DEVICE), e);
            }
        }
    }

    public static class MegviiRefocusAlgo extends AbstractAlgo {
        @Override
        public void load() {
            try {
                if (RefocusAccessUtils.isMegvii()) {
                    System.loadLibrary("wa_refocus");
                    System.loadLibrary("megvii_refocus_jni");
                    mIntegrated = true;
                    Log.w("AlgoManager", "load megv refocus success.");
                }
            } catch (LinkageError e) {
                Log.e("AlgoManager", String.format("load megvii refocus failed device : %s", Build.DEVICE), e);
            }
        }
    }

    public static class ArcSoftAlgo extends AbstractAlgo {
        @Override
        public void load() {
            try {
                // ArcSoft is gated on the general isSupport check rather than on one of the vendor
                // checks used by the other modules.
                if (RefocusAccessUtils.isSupport()) {
                    System.loadLibrary("mpbase");
                    System.loadLibrary("arcsoft_dualcam_refocus");
                    System.loadLibrary("refocus");
                    mIntegrated = true;
                    Log.w("AlgoManager", "load arc success.");
                }
            } catch (LinkageError e) {
                Log.e("AlgoManager", String.format("load arcsoft bokeh failed device : %s", Build.DEVICE), e);
            }
        }
    }

    /**
     * Uses the single-portrait device check, like MegviiSingleBokehAlgo, but loads a different
     * library pair.
     */
    public static class MegviiSingleRefocusAlgo extends AbstractAlgo {
        @Override
        public void load() {
            try {
                if (RefocusAccessUtils.isMegviiSingle()) {
                    System.loadLibrary("anc_single_bokeh_refocus");
                    System.loadLibrary("megvii_single_refocus_jni");
                    mIntegrated = true;
                    Log.w("AlgoManager", "load single refocus success.");
                }
            } catch (LinkageError e) {
                Log.e("AlgoManager", String.format("load megvii single bokeh failed device : %s", Build.DEVICE), e);
            }
        }
    }

    public static class MegviiSingleBokehAlgo extends AbstractAlgo {
        @Override
        public void load() {
            try {
                if (RefocusAccessUtils.isMegviiSingle()) {
                    System.loadLibrary("anc_single_bokeh");
                    System.loadLibrary("megvii_single_bokeh_jni");
                    mIntegrated = true;
                    Log.w("AlgoManager", "load single bokeh success.");
                }
            } catch (LinkageError e) {
                Log.e("AlgoManager", String.format("load megvii single bokeh failed device : %s", Build.DEVICE), e);
            }
        }
    }
}
