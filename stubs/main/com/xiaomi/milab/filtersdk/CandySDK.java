/*
 * Stand-in for the image filter SDK (not served by any registry). A pipeline is an effect name
 * with "key=value" parameters: "TiltBlurEffect" box-blurs the bitmap by BlurRadius,
 * "ChangeLuminance" maps each colour channel c to c * (1 + ratio) + offset (in 0..1 units).
 */
package com.xiaomi.milab.filtersdk;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class CandySDK {
    private String mEffect = "";
    private final Map<String, String> mParams = new HashMap<>();

    public CandySDK(int threads) {
    }

    public void configPipeline(String pipeline) {
        mEffect = pipeline.split(";")[0];
        mParams.clear();
        updatePipeline(pipeline);
    }

    public void updatePipeline(String pipeline) {
        for (String part : pipeline.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                mParams.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
    }

    private float param(String key, float def) {
        String value = mParams.get(key);
        return value == null ? def : Float.parseFloat(value);
    }

    public void process(Bitmap in, Bitmap out) {
        Bitmap dst = out == null ? in : out;
        int w = in.getWidth();
        int h = in.getHeight();
        int[] px = new int[w * h];
        in.getPixels(px, 0, w, 0, 0, w, h);
        if ("TiltBlurEffect".equals(mEffect)) {
            int r = Math.round(param("BlurRadius", 0f));
            px = blur(blur(px, w, h, r, 1, w), w, h, r, w, 1);
        } else if ("ChangeLuminance".equals(mEffect)) {
            float ratio = 1f + param("ratio", 0f);
            float offset = param("offset", 0f) * 255f;
            for (int i = 0; i < px.length; i++) {
                int c = px[i];
                px[i] = (c & 0xff000000) | (lum(c >> 16, ratio, offset) << 16)
                        | (lum(c >> 8, ratio, offset) << 8) | lum(c, ratio, offset);
            }
        }
        dst.setPixels(px, 0, w, 0, 0, w, h);
    }

    private static int lum(int c, float ratio, float offset) {
        return Math.max(0, Math.min(255, Math.round((c & 0xff) * ratio + offset)));
    }

    /** Averages 2r+1 samples along rows (step 1) or columns (step w), clamped at the edges. */
    private static int[] blur(int[] src, int w, int h, int r, int step, int lineStep) {
        int[] dst = new int[src.length];
        int len = step == 1 ? w : h;
        int lines = step == 1 ? h : w;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, red = 0, g = 0, b = 0;
                for (int k = -r; k <= r; k++) {
                    int c = src[line * lineStep + Math.max(0, Math.min(len - 1, i + k)) * step];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                int n = 2 * r + 1;
                dst[line * lineStep + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | b / n;
            }
        }
        return dst;
    }

    public void release() {
        mParams.clear();
    }
}
