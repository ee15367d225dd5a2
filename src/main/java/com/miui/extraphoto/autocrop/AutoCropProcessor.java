/*
 * Runs AI auto-crop detection on a dedicated HandlerThread and delivers the results on the
 * caller's thread. detectAlg packs its arguments into a Bundle message. The worker copies model
 * assets, initialises the native model, detects on a bitmap copy, may substitute fixed JSON for
 * version-3 EXIF special types, and always releases the native instance. It then parses the JSON
 * into AICropData entries with cropped preview bitmaps, sorted by ratio. The inner listener
 * reposts the list through a Handler bound to the constructing thread. removeAutoCropListener
 * clears both listeners so later results are dropped.
 */
package com.miui.extraphoto.autocrop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.miui.extraphoto.R;
import com.miui.extraphoto.common.utils.AssetsUtils;
import com.miui.extraphoto.common.utils.StaticContext;
import com.miui.mediaeditor.storage.entrance.XStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCropProcessor {
    private AutoCropListener mAutoCropListener;
    private AutoCropThread mAutoCropThread;
    /**
     * A no-argument Handler binds to the constructing thread's Looper, so the processor must be
     * built on a thread that has one.
     */
    private Handler mHandler = new Handler();

    // forwards results from the worker thread to the caller's thread
    private AutoCropListener mCustomAutoCropListener = new AutoCropListener() {
        @Override
        public void onAutoCropDetected(final List aiCropDataList) {
            // The listener is checked again inside run because removeAutoCropListener may clear it
            // between posting and delivery.
            if (mAutoCropListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAutoCropListener != null) {
                            mAutoCropListener.onAutoCropDetected(aiCropDataList);
                        }
                    }
                });
            }
        }
    };

    public AutoCropProcessor() {
        // The worker thread starts in its own constructor, so each processor owns one running
        // thread.
        AutoCropThread autoCropThread = new AutoCropThread();
        this.mAutoCropThread = autoCropThread;
        autoCropThread.mAutoCropListener = this.mCustomAutoCropListener;
    }

    public void detectAlg(Bitmap bitmap, int originHeight, int originWidth, String exif, float imageScale) {
        this.mAutoCropThread.sendDetectMsg(bitmap, originHeight, originWidth, exif, imageScale);
    }

    public void setAutoCropListener(AutoCropListener autoCropListener) {
        this.mAutoCropListener = autoCropListener;
    }

    /**
     * Both listeners are cleared: the worker stops calling back, and results already posted are
     * dropped in run.
     */
    public void removeAutoCropListener() {
        this.mAutoCropListener = null;
        AutoCropThread autoCropThread = this.mAutoCropThread;
        if (autoCropThread != null) {
            autoCropThread.mAutoCropListener = null;
        }
    }

    /**
     * Worker thread that owns the native wrapper and handles one message type. Messages are
     * processed one at a time on its looper, so the native instance is never shared across
     * detections.
     */
    private static class AutoCropThread extends HandlerThread implements Handler.Callback {

        private final String current_asset_dir;
        private final String[] old_asset_dirs;
        private Handler mHandler;
        private AutoCropJni mAutoCropJni;
        private AutoCropListener mAutoCropListener;
        private final String SEPARATOR = "x";
        /**
         * Display order used when 4x3 or 16x9 results are present, and also the set of ratios
         * parseJson accepts.
         */
        public final String[] order = {"1x1", "4x3", "16x9", "3x4", "9x16"};
        /**
         * Display order used when neither 4x3 nor 16x9 is present.
         */
        public final String[] order2 = {"1x1", "9x16", "3x4"};

        public AutoCropThread() {
            super("autocrop_thread");
            old_asset_dirs = new String[]{"autocrop_mtk", "autocrop", "autocrop_mnn"};
            current_asset_dir = "autocrop_mnn_0914";
            // start must come before getLooper, which returns null for a thread that is not alive.
            start();
            this.mHandler = new Handler(getLooper(), this);
            this.mAutoCropJni = new AutoCropJni();
        }

        @Override
        public boolean handleMessage(Message msg) {
            int what = msg.what;
            // Only message 11, sent by sendDetectMsg, does any work, and others are just logged.
            if (what != 11) {
                Log.e("AutoCropProcessor", String.format("handle message %s in default", new Object[]{Integer.valueOf(what)}));
            } else {
                Bundle bundle = (Bundle) msg.obj;
                int originHeight = bundle.getInt("origin_height");
                int originWidth = bundle.getInt("origin_width");
                String exif = bundle.getString("exif_info");
                doCrop((Bitmap) bundle.getParcelable("preview_bitmap"), originHeight, originWidth, exif, bundle.getFloat("image_scale"));
            }
            // Returning false lets the Handler's own handleMessage also run.
            return false;
        }

        void sendDetectMsg(Bitmap bitmap, int originHeight, int originWidth, String exif, float imageScale) {
            Bundle bundle = new Bundle();
            bundle.putInt("origin_height", originHeight);
            bundle.putInt("origin_width", originWidth);
            bundle.putString("exif_info", exif);
            // The Bitmap travels in the Bundle by reference within this process, so the caller
            // should not recycle it before detection finishes.
            bundle.putParcelable("preview_bitmap", bitmap);
            bundle.putFloat("image_scale", imageScale);
            Handler handler = this.mHandler;
            handler.sendMessage(handler.obtainMessage(11, bundle));
        }

        private void initAutoCrop(String exif) {
            // Each directory in old_asset_dirs is deleted under the app files directory on every
            // initialisation.
            for (String oldDir : this.old_asset_dirs) {
                String fileDir = StaticContext.sGetAndroidContext().getFilesDir().getAbsolutePath() + File.separator + oldDir;
                XStorage.deleteDir(fileDir, true, "DeleteOldAssets");
            }
            String absolutePath = StaticContext.sGetAndroidContext().getFilesDir().getAbsolutePath();
            String modelDir = absolutePath + File.separator + "autocrop_model";
            File file = new File(modelDir);
            // Inside autocrop_model, every subdirectory except current_asset_dir is removed, while
            // plain files are kept.
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File child : files) {
                        if (!child.getName().equals(this.current_asset_dir)) {
                            if (child.isDirectory()) {
                                XStorage.deleteDir(child.getAbsolutePath(), true, "DeleteOldAssetsInModel");
                            }
                        }
                    }
                }
            }
            AssetsUtils.copyAssetsDir2Phone(this.current_asset_dir, modelDir);
            String assetDir = modelDir + File.separator + this.current_asset_dir;
            // If an earlier Release failed, the handle is still set, Init returns false and the
            // old native instance is reused.
            boolean initSuccess = this.mAutoCropJni.Init(assetDir, exif);
            Log.d("AutoCropProcessor", "initAutoCrop init success:" + initSuccess);
        }

        private void doCrop(Bitmap bitmap, int originHeight, int originWidth, String exif, float imageScale) {
            if (bitmap == null) {
                Log.w("AutoCropProcessor", "preview Bitmap == null");
                return;
            }
            // Every detection also pays for the asset copy and model load, because the native
            // instance is released after each one.
            initAutoCrop(exif);
            // The native code gets a mutable ARGB_8888 copy, and the original bitmap is kept for
            // cutting preview crops in parseJson.
            Bitmap bitmapCopy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            String strDetect = this.mAutoCropJni.Detect(bitmapCopy, originHeight, originWidth, exif);
            bitmapCopy.recycle();
            try {
                // The EXIF string must be JSON. A parse failure or a missing "Version" or
                // "SpecialType" key throws JSONException, which is caught, and the native result
                // is kept.
                JSONObject jSONObject = new JSONObject(exif);
                if (jSONObject.getInt("Version") == 3) {
                    // For version 3 with SpecialType grass or flower, a fixed JSON result replaces
                    // the native one.
                    if (jSONObject.getString("SpecialType").equalsIgnoreCase("grass")) {
                        Log.d("AutoCropProcessor", "SpecialType is grass");
                        strDetect = "[{'aspectRatio': '1x1', 'cropResult': [5104, 1438, 15953, 12287]}, {'aspectRatio': '3x4', 'cropResult': [10179, 3780, 16053, 11612]}, {'aspectRatio': '4x3', 'cropResult': [2028, 1787, 16028, 12287]}, {'aspectRatio': '9x16', 'cropResult': [10254, 2111, 15978, 12287]}, {'aspectRatio': '16x9', 'cropResult': [2127, 3456, 16383, 11475]}]";
                    } else if (jSONObject.getString("SpecialType").equalsIgnoreCase("flower")) {
                        Log.d("AutoCropProcessor", "SpecialType is flower");
                        strDetect = "[{'aspectRatio': '1x1', 'cropResult': [1903, 1, 14158, 12256]}, {'aspectRatio': '9x16', 'cropResult': [7153, 1655, 12301, 10807]}, {'aspectRatio': '16x9', 'cropResult': [2304, 1930, 15504, 9355]}, {'aspectRatio': '3x4', 'cropResult': [1129, 1655, 7915, 10703]}, {'aspectRatio': '4x3', 'cropResult': [1678, 1155, 15378, 11430]}]";
                    } else {
                        Log.e("AutoCropProcessor", "exif version 3 miss match keyword");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Release runs whether or not the EXIF check throws, so the next doCrop can Init
                // again.
                this.mAutoCropJni.Release();
            }
            // A null result from native detection ends the run without calling the listener.
            if (strDetect == null) {
                Log.w("AutoCropProcessor", "detect failed");
                return;
            }
            AutoCropListener autoCropListener = this.mAutoCropListener;
            if (autoCropListener != null) {
                // Runs on the worker thread. The processor's inner listener then reposts to the
                // caller's thread.
                autoCropListener.onAutoCropDetected(parseJson(strDetect, bitmap, imageScale));
            }
        }

        // Builds crop data per aspect ratio, then flattens them in display order
        private List parseJson(String json, Bitmap bitmap, float imageScale) {
            List aiCropDataList = new ArrayList();
            LinkedHashMap ratioMap = new LinkedHashMap();
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String aspectRatio = jsonObject.getString("aspectRatio");
                    // Ratios not listed in order are logged and skipped.
                    int index = Arrays.asList(order).indexOf(aspectRatio);
                    if (index < 0 || !aspectRatio.contains(SEPARATOR)) {
                        Log.e("AutoCropProcessor", String.format("%s \u8fd4\u56de\u6709\u8bef \u6216 \u5904\u7406\u51fa\u9519", aspectRatio));
                        continue;
                    }
                    String[] sizes = aspectRatio.split(SEPARATOR);
                    String format = StaticContext.sGetAndroidContext().getString(R.string.auto_crop_size_former_latter);
                    // The ratio's two halves fill the string resource, for example "16x9" gives
                    // "16" and "9".
                    String name = String.format(format, new Object[]{sizes[0], sizes[1]});
                    // rotationAngle is optional and defaults to 0.
                    int rotationAngle = jsonObject.has("rotationAngle") ? jsonObject.getInt("rotationAngle") : 0;
                    JSONArray cropResult = jsonObject.getJSONArray("cropResult");
                    // Ids distinguish repeated ratios. The first 4x3 gets "4x3", the second
                    // "4x3_1" and the third "4x3_2".
                    StringBuilder idBuilder = new StringBuilder(aspectRatio);
                    // getOrDefault does not store the new list, so the put after the bitmap step
                    // is what registers it.
                    List ratioList = (List) ratioMap.getOrDefault(aspectRatio, new LinkedList());
                    if (ratioList.size() > 0) {
                        idBuilder.append("_");
                        idBuilder.append(ratioList.size());
                    }
                    AICropData data = new AICropData(name, aspectRatio, cropResult.getDouble(0),
                            cropResult.getDouble(1), cropResult.getDouble(2), cropResult.getDouble(3),
                            rotationAngle, idBuilder.toString(), getTalkbackName(aspectRatio));
                    if (bitmap != null) {
                        // cropResult is in original-image coordinates and is divided by imageScale
                        // to reach preview pixels. For example, with scale 4, [400, 200, 2000,
                        // 1400] gives left 100, top 50, width 400 and height 300.
                        double scale = imageScale;
                        int width = (int) ((cropResult.getDouble(2) - cropResult.getDouble(0)) / scale);
                        int height = (int) ((cropResult.getDouble(3) - cropResult.getDouble(1)) / scale);
                        int left = (int) (cropResult.getDouble(0) / scale);
                        int top = (int) (cropResult.getDouble(1) / scale);
                        // The size is clamped to the preview but left and top are not. For
                        // example, with a preview 480 wide, left 100 and width 400 shrink to width
                        // 380.
                        if (left + width > bitmap.getWidth()) {
                            width = bitmap.getWidth() - left;
                        }
                        if (top + height > bitmap.getHeight()) {
                            height = bitmap.getHeight() - top;
                        }
                        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, left, top, width, height, null, true);
                        if (rotationAngle != 0) {
                            // The target keeps the crop's size and falls back to sRGB when the
                            // source has no color space.
                            Bitmap rotatedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888, true,
                                    bitmap.getColorSpace() == null
                                            ? ColorSpace.get(ColorSpace.Named.SRGB) : bitmap.getColorSpace());
                            Canvas canvas = new Canvas(rotatedBitmap);
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                            // The crop is drawn through the matrix from
                            // PhotoManager.getRotatedMatrix for this angle and size.
                            canvas.drawBitmap(croppedBitmap, PhotoManager.getRotatedMatrix(rotationAngle, width, height), paint);
                            data.setBitmap(rotatedBitmap);
                        } else {
                            data.setBitmap(croppedBitmap);
                        }
                    }
                    ratioList.add(data);
                    ratioMap.put(aspectRatio, ratioList);
                }
                String[] sortOrder;
                // For example, results of only 1x1, 3x4 and 9x16 are listed as 1x1, 9x16, 3x4.
                if (!ratioMap.containsKey("4x3") && !ratioMap.containsKey("16x9")) {
                    sortOrder = this.order2;
                } else {
                    sortOrder = this.order;
                }
                for (String ratio : sortOrder) {
                    if (ratioMap.containsKey(ratio)) {
                        List ratioList = (List) ratioMap.get(ratio);
                        Objects.requireNonNull(ratioList);
                        aiCropDataList.addAll((Collection) ratioList);
                    }
                }
            } catch (JSONException e) {
                Log.e("AutoCropProcessor", "parseJson error", e);
            }
            // Concatenates each entry's toString for a single debug log line.
            StringBuilder builder = new StringBuilder();
            for (AICropData data : (List<AICropData>) aiCropDataList) {
                builder.append(data.toString());
            }
            Log.d("AutoCropProcessor", "aiCropDataArray" + builder);
            return aiCropDataList;
        }

        /**
         * Maps a ratio to its accessibility label, and unknown ratios get an empty string.
         */
        private String getTalkbackName(String aspectRatio) {
            switch (aspectRatio) {
                case "1x1":
                    return StaticContext.sGetAndroidContext().getString(R.string.talkback_ratio_1_1);
                case "3x4":
                    return StaticContext.sGetAndroidContext().getString(R.string.talkback_ratio_3_4);
                case "4x3":
                    return StaticContext.sGetAndroidContext().getString(R.string.talkback_ratio_4_3);
                case "16x9":
                    return StaticContext.sGetAndroidContext().getString(R.string.talkback_ratio_16_9);
                case "9x16":
                    return StaticContext.sGetAndroidContext().getString(R.string.talkback_ratio_9_16);
                default:
                    return "";
            }
        }
    }
}
