/*
 * Runs document-photo image operations through a native document engine: corner scanning,
 * cropping, enhancement, dewarping, handwriting removal, hand-mode painting, watermarking,
 * rotation and a representative color. The outer class only forwards each call to a private
 * worker. It first copies the worker reference into a local, so a call that arrives after
 * release() has cleared it gets a fallback value instead of an exception. The worker runs every
 * operation and its own release under one lock. It builds the native engine on the first operation
 * that needs it, by staging model files under the app's files directory. After release, each
 * worker operation returns its input or an empty result.
 */
package com.miui.extraphoto.docphoto.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.miui.extraphoto.common.utils.AssetsUtils;
import com.miui.extraphoto.docphoto.PrivacyWatermarkUtils;
import com.miui.extraphoto.docphoto.document.DocPhotoAccessUtils;
import com.miui.extraphoto.docphoto.ui.BaseDrawNode;
import com.miui.extraphoto.docphoto.ui.HandNode;
import com.miui.extraphoto.docphoto.ui.HandRecoverNode;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcess;
import com.xiaomi.ocr.sdk.imgprocess.DocumentProcessJNI;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DocProcessor {
    /**
     * Worker that owns the native engine. It is set once in the constructor and set to null by the
     * release thread, after which every public method returns its fallback.
     */
    private SafeProcessor mInnerProcessor;

    public DocProcessor(Context context) {
        mInnerProcessor = new SafeProcessor(context);
    }

    /**
     * Releases on a new thread because the worker's release waits on its lock for any operation in
     * progress, so the caller is not blocked. Calls made before the reference is cleared still
     * reach the worker, which then sees its released flag and returns fallbacks.
     */
    public void release() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mInnerProcessor.release();
                mInnerProcessor = null;
            }
        }).start();
    }

    /**
     * Returns null when the worker reference is already gone, but the worker itself returns eight
     * zeros when released or given a null bitmap, so callers can see either.
     */
    public float[] doScan(Bitmap bitmap, DocumentProcess.DocumentType type) {
        SafeProcessor processor = mInnerProcessor;
        if (processor == null) {
            return null;
        }
        return processor.doScan(bitmap, type);
    }

    public Bitmap doEnhance(Bitmap bitmap, DocumentProcess.EnhanceType type, boolean hasCorrectColorCast) {
        SafeProcessor processor = mInnerProcessor;
        if (processor == null) {
            return bitmap;
        }
        return processor.doEnhance(bitmap, type, hasCorrectColorCast);
    }

    public Bitmap doCropAndEnhance(Bitmap bitmap, float[] points, DocumentProcess.EnhanceType enhanceType, DocumentProcess.DocumentType documentType, boolean hasCorrectColorCast) {
        SafeProcessor processor = mInnerProcessor;
        if (processor == null) {
            return bitmap;
        }
        return processor.doCropAndEnhance(bitmap, points, enhanceType, documentType, hasCorrectColorCast);
    }

    public Bitmap doCrop(Bitmap bitmap, float[] points, DocumentProcess.DocumentType documentType) {
        SafeProcessor processor = mInnerProcessor;
        if (processor == null) {
            return bitmap;
        }
        return processor.doCrop(bitmap, points, documentType);
    }

    public Bitmap doUndistortion(Bitmap bitmap) {
        SafeProcessor processor = mInnerProcessor;
        if (processor == null) {
            return bitmap;
        }
        return processor.doUndistortion(bitmap);
    }

    /**
     * Fallback wraps the two inputs unchanged, matching the worker's released path.
     */
    public Pair doDeHandwrite(Bitmap originBitmap, Bitmap deHandwriteBitmap) {
        SafeProcessor processor = mInnerProcessor;
        if (processor == null) {
            return new Pair(originBitmap, deHandwriteBitmap);
        }
        return processor.doDeHandwrite(originBitmap, deHandwriteBitmap);
    }

    /**
     * The fallback is the hand layer, not the source bitmap, the same as the worker's guard
     * returns.
     */
    public Bitmap doHandMode(Bitmap bitmap, Bitmap handBitmap, List<HandNode> handNodeList, Matrix matrix) {
        SafeProcessor processor = mInnerProcessor;
        if (processor == null) {
            return handBitmap;
        }
        return processor.doHandMode(bitmap, handBitmap, handNodeList, matrix);
    }

    public Bitmap doWatermark(Bitmap bitmap, String watermarkText) {
        SafeProcessor processor = mInnerProcessor;
        if (processor == null) {
            return bitmap;
        }
        return processor.doWatermark(bitmap, watermarkText);
    }

    public Bitmap doRotate(Bitmap bitmap, int rotate) {
        SafeProcessor processor = mInnerProcessor;
        if (processor == null) {
            return bitmap;
        }
        return processor.doRotate(bitmap, rotate);
    }

    /**
     * 0 is a fully transparent color, which differs from any value the worker computes, since
     * Color.rgb always yields an opaque color.
     */
    public int getPointsModeColor(Bitmap bitmap) {
        SafeProcessor processor = mInnerProcessor;
        if (processor == null) {
            return 0;
        }
        return processor.getPointsModeColor(bitmap);
    }

    /**
     * Holds the native handle and guards it with mLock. Every public method and release() run
     * inside synchronized (mLock), so native calls never overlap and release cannot free the
     * handle while an operation is using it.
     */
    private static class SafeProcessor {
        private final Object mLock = new Object();
        /**
         * Handle returned by nativeInit and passed to each native call; meaningful only once
         * mInited is true.
         */
        private long mNativeObj;
        private Context mContext;
        private boolean mInited = false;
        /**
         * Set by release() and checked first by each operation, so no operation uses the handle
         * after nativeRelease.
         */
        private boolean mReleased;

        public SafeProcessor(Context context) {
            this.mContext = context;
        }

        /**
         * Prepares two directories under filesDir/doc_model. The dlc directory receives the model
         * files copied from assets, and the cache directory receives the compiled program cache.
         * Must run under mLock and is reached only through assureInit.
         */
        private void init() {
            File appDir = new File(mContext.getFilesDir() + File.separator + "doc_model", "dlc");
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            String modelPath = "common" + File.separator + "doc_photo" + File.separator + "doc_model" + File.separator + "dlc";
            AssetsUtils.copyAlgorithmModelFile(mContext.getAssets(), modelPath, appDir.getPath());

            File cacheDir = new File(mContext.getFilesDir() + File.separator + "doc_model", "cache");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File cacheModelFile = new File(cacheDir.getPath(), "mace_cl_compiled_program.bin");
            // On devices flagged by isNeedUseCache, a prebuilt cache is copied from an assets
            // folder named after Build.DEVICE. Otherwise nativeInitAndRun is called only while
            // mace_cl_compiled_program.bin is absent, so later inits skip it once that file
            // exists.
            if (DocPhotoAccessUtils.isNeedUseCache()) {
                String cachePath = Build.DEVICE + File.separator + "doc_photo" + File.separator + "doc_model" + File.separator + "cache";
                AssetsUtils.copyAlgorithmModelFile(mContext.getAssets(), cachePath, cacheDir.getPath());
            } else if (!cacheModelFile.exists()) {
                DocumentProcessJNI.nativeInitAndRun(cacheDir.getPath(), appDir.getPath());
            }

            // mInited is set only after nativeInit returns, so if any step above throws, the next
            // operation retries the whole init.
            mNativeObj = DocumentProcessJNI.nativeInit(cacheDir.getPath(), appDir.getPath());
            Log.d("SafeProcessor", String.format("[Doc] cache dir: %s,model dir: %s", cacheDir.getPath(), appDir.getPath()));
            mInited = true;
        }

        /**
         * Not synchronized itself; every caller invokes it inside mLock, which keeps init from
         * running twice at once.
         */
        private void assureInit() {
            if (!mInited) {
                long start = System.currentTimeMillis();
                init();
                Log.d("SafeProcessor", "[Doc] init consume " + (System.currentTimeMillis() - start));
            }
        }

        public float[] doScan(Bitmap bitmap, DocumentProcess.DocumentType type) {
            synchronized (mLock) {
                if (mReleased || bitmap == null) {
                    // A released worker or a null input yields eight zeros, never null.
                    return new float[8];
                }
                assureInit();
                long start = System.currentTimeMillis();
                float[] points = new float[8];
                // The native call fills the eight-float array in place, and IdCardPhotoManager
                // later maps it through a matrix as point coordinates. The document type goes
                // across as its enum ordinal, so the enum's constant order is what selects the
                // mode.
                DocumentProcessJNI.nativeScanDocumentBitmap(mNativeObj, bitmap, type.ordinal(), points, 0);
                Log.d("SafeProcessor", String.format("[DocPhoto] scan consume %d result %s", System.currentTimeMillis() - start, Arrays.toString(points)));
                return points;
            }
        }

        public Bitmap doEnhance(Bitmap bitmap, DocumentProcess.EnhanceType type, boolean hasCorrectColorCast) {
            synchronized (mLock) {
                if (mReleased || bitmap == null) {
                    return bitmap;
                }
                assureInit();
                long start = System.currentTimeMillis();
                // Enhancement acts on the given bitmap. Status 0 returns that same object and any
                // other status returns null, so callers must handle null even for a non-null
                // input.
                int result = DocumentProcessJNI.nativeEnhanceBitmap(mNativeObj, bitmap, type.ordinal(), hasCorrectColorCast);
                Log.d("SafeProcessor", String.format("[DocPhoto] enhance type %s consume %d result %d", type.toString(), System.currentTimeMillis() - start, result));
                return result == 0 ? bitmap : null;
            }
        }

        public Bitmap doCropAndEnhance(Bitmap bitmap, float[] points, DocumentProcess.EnhanceType enhanceType, DocumentProcess.DocumentType documentType, boolean hasCorrectColorCast) {
            synchronized (mLock) {
                if (mReleased || bitmap == null) {
                    return bitmap;
                }
                assureInit();
                long start = System.currentTimeMillis();
                // Unlike doEnhance, the result comes back as a bitmap from the native side; a null
                // result is returned as is and only logged.
                Bitmap result = DocumentProcessJNI.nativeCropAndEnhanceBitmap(mNativeObj, bitmap, points, enhanceType.ordinal(), documentType.ordinal(), hasCorrectColorCast);
                Log.d("SafeProcessor", String.format("[DocPhoto] crop and enhance consume %d result %b", System.currentTimeMillis() - start, result != null));
                return result;
            }
        }

        public Bitmap doCrop(Bitmap bitmap, float[] points, DocumentProcess.DocumentType documentType) {
            synchronized (mLock) {
                if (mReleased || bitmap == null) {
                    return bitmap;
                }
                // Null points skip the native engine entirely, with no init, and hand back the
                // input.
                if (points != null) {
                    assureInit();
                    long start = System.currentTimeMillis();
                    Bitmap result = DocumentProcessJNI.nativeCropImageBitmap(mNativeObj, bitmap, points, documentType.ordinal());
                    Log.d("SafeProcessor", String.format("[DocPhoto] crop consume %d result %b", System.currentTimeMillis() - start, result != null));
                    return result;
                }
                return bitmap;
            }
        }

        public Bitmap doUndistortion(Bitmap bitmap) {
            synchronized (mLock) {
                if (mReleased || bitmap == null) {
                    return bitmap;
                }
                assureInit();
                long start = System.currentTimeMillis();
                // Dewarping acts on the passed bitmap, and the same object is returned whatever
                // the native call reports.
                DocumentProcessJNI.nativeDewarpBitmap(mNativeObj, bitmap);
                Log.d("SafeProcessor", String.format("[DocPhoto] dewarp consume %d", System.currentTimeMillis() - start));
                return bitmap;
            }
        }

        public Pair doDeHandwrite(Bitmap originBitmap, Bitmap deHandwriteBitmap) {
            synchronized (mLock) {
                if (mReleased || originBitmap == null) {
                    return new Pair(originBitmap, deHandwriteBitmap);
                }
                assureInit();
                long start = System.currentTimeMillis();
                // Both bitmaps go to the native call, and the returned pair holds those very same
                // two objects, so any result is what the call left in them.
                DocumentProcessJNI.nativeHandwriteRemoveBitmap(mNativeObj, originBitmap, deHandwriteBitmap);
                Log.d("SafeProcessor", String.format("[DocPhoto] dehandwrite consume %d", System.currentTimeMillis() - start));
                return new Pair(originBitmap, deHandwriteBitmap);
            }
        }

        /**
         * Uses only Android drawing, so it skips assureInit and works even if the engine was never
         * built. It paints the nodes onto handBitmap itself, then draws that layer over a copy of
         * bitmap; the source stays unchanged and handBitmap keeps the strokes.
         */
        public Bitmap doHandMode(Bitmap bitmap, Bitmap handBitmap, List<HandNode> handNodeList, Matrix matrix) {
            synchronized (mLock) {
                if (mReleased || handBitmap == null || bitmap == null) {
                    return handBitmap;
                }
                // The copy is mutable so the layer can be drawn onto it. The layer is drawn at
                // (0,0) without scaling, so its pixels overlay the copy from the top-left corner.
                Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                long start = System.currentTimeMillis();
                Canvas canvas = new Canvas(handBitmap);
                // The matrix applies to every node drawn below.
                if (matrix != null)
                    canvas.concat(matrix);
                // Nodes draw in list order, so later strokes cover earlier ones; each
                // HandRecoverNode has its shader bitmap set to null before drawing.
                for (BaseDrawNode node : handNodeList) {
                    if (node instanceof HandRecoverNode) {
                        ((HandRecoverNode) node).setShaderBitmap(null);
                    }
                    node.draw(canvas);
                }
                Canvas resultCanvas = new Canvas(result);
                resultCanvas.drawBitmap(handBitmap, 0, 0, null);
                Log.d("SafeProcessor", String.format("[DocPhoto] do hand remove and recover consume %d", System.currentTimeMillis() - start));
                return result;
            }
        }

        public Bitmap doWatermark(Bitmap bitmap, String watermarkText) {
            synchronized (mLock) {
                if (mReleased || bitmap == null) {
                    return bitmap;
                }
                assureInit();
                long start = System.currentTimeMillis();
                int widthPixel = bitmap.getWidth();
                int heightPixel = bitmap.getHeight();
                // A new mutable ARGB_8888 bitmap with the source's size and color space receives
                // the source and then the watermark, leaving the input untouched.
                Bitmap result = Bitmap.createBitmap(widthPixel, heightPixel, Bitmap.Config.ARGB_8888, true,
                        bitmap.getColorSpace());
                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(bitmap, 0, 0, null);
                PrivacyWatermarkUtils.drawWatermark(canvas, watermarkText, widthPixel, heightPixel, 0);
                Log.d("SafeProcessor", String.format("[DocPhoto] watermark consume %d", System.currentTimeMillis() - start));
                return result;
            }
        }

        public Bitmap doRotate(Bitmap bitmap, int rotate) {
            synchronized (mLock) {
                if (mReleased || bitmap == null) {
                    return bitmap;
                }
                long start = System.currentTimeMillis();
                Matrix matrix = new Matrix();
                // Filtering is on, and the returned bitmap is sized to the rotated bounds, so for
                // 90 degrees a 400x300 input comes back 300x400. With no rotation, Android may
                // return the source object itself.
                matrix.setRotate(rotate, bitmap.getWidth(), bitmap.getHeight());
                Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
                Log.d("SafeProcessor", String.format("[DocPhoto] rotate consume %d", System.currentTimeMillis() - start));
                return result;
            }
        }

        public int getPointsModeColor(Bitmap bitmap) {
            synchronized (mLock) {
                if (mReleased || bitmap == null) {
                    return 0;
                }
                assureInit();
                long start = System.currentTimeMillis();
                // The native call fills three channels read as red, green and blue, and Color.rgb
                // packs them as opaque; for example {255, 255, 255} gives 0xFFFFFFFF.
                int[] colors = new int[3];
                DocumentProcessJNI.nativeGetDelegateColor(mNativeObj, bitmap, colors);
                int modeColor = Color.rgb(colors[0], colors[1], colors[2]);
                Log.d("SafeProcessor", String.format("[DocPhoto] calculate points color consume %d", System.currentTimeMillis() - start));
                return modeColor;
            }
        }

        /**
         * Frees the native handle and drops the Context, and mReleased makes every later call
         * return its fallback. Taking mLock means this waits until any running operation finishes.
         */
        public void release() {
            synchronized (mLock) {
                long start = System.currentTimeMillis();
                DocumentProcessJNI.nativeRelease(mNativeObj);
                mContext = null;
                mReleased = true;
                Log.d("SafeProcessor", "[DocPhoto] release consume " + (System.currentTimeMillis() - start));
            }
        }
    }


}
