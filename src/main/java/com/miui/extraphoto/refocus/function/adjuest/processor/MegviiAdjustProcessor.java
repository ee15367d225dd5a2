/*
 * Adjust processor that shows aperture values from the provider's apertures when it has any,
 * otherwise from the built-in F_VALUE table. It maps the same selection index onto ALG_F_VALUE for
 * the algorithm. Initial data scales the provider's focus point down by the ratio of origin width
 * to process width, and finds the index whose display value equals the stored blur level divided
 * by ten. prepareForExport scales the focus back up. Rendering is left to subclasses, and
 * isRefocusOff treats the ALG_F_VALUE entry 1000 as off.
 */
package com.miui.extraphoto.refocus.function.adjuest.processor;

import android.util.Log;

import com.miui.extraphoto.refocus.DualPhotoNativeContext;
import com.miui.extraphoto.refocus.IPhotoInfoProvider;
import com.miui.extraphoto.refocus.function.adjuest.model.RefocusData;

import java.util.Locale;

public abstract class MegviiAdjustProcessor extends AbstractAdjustProcessor {
    /**
     * Never assigned, so it holds 0, which getPortraitType returns for any unrecognised name.
     */
    public static int ALGORITHM_NAME_DEFAULT;

    public static int ALGORITHM_NAME_MEGVII_PORTRAIT_GOOGLE = 1;

    private static final float[] F_VALUE =
            {
                    1.0f,
                    1.1f,
                    1.2f,
                    1.4f,
                    1.6f,
                    1.8f,
                    2.0f,
                    2.2f,
                    2.5f,
                    2.8f,
                    3.2f,
                    3.5f,
                    4.0f,
                    4.5f,
                    5.0f,
                    5.6f,
                    6.3f,
                    7.1f,
                    8.0f,
                    9.0f,
                    10.0f,
                    11.0f,
                    13.0f,
                    14.0f,
                    16.0f,
            };

    /**
     * Read by the same index as the display values. It has 26 entries against F_VALUE's 25, and
     * several neighbouring positions share one value. Index 25 holds 1000, the value isRefocusOff
     * checks.
     */
    private static final float[] ALG_F_VALUE =
            {
                    1.0f,
                    1.0f,
                    1.4f,
                    1.4f,
                    1.4f,
                    2.0f,
                    2.0f,
                    2.0f,
                    2.8f,
                    2.8f,
                    2.8f,
                    4.0f,
                    4.0f,
                    4.0f,
                    5.6f,
                    5.6f,
                    5.6f,
                    8.0f,
                    8.0f,
                    8.0f,
                    11f,
                    11f,
                    11f,
                    16f,
                    16f,
                    1000f,
            };


    public MegviiAdjustProcessor(DualPhotoNativeContext dualPhotoNativeContext, IPhotoInfoProvider photoInfoProvider) {
        super(dualPhotoNativeContext, photoInfoProvider);
    }


    public float[] getDisplayFValue() {
        if (mPhotoInfoProvider.getApertures().length > 0) {
            return mPhotoInfoProvider.getApertures();
        } else {
            return F_VALUE;
        }
    }

    @Override
    public String getDisplayText(int index) {
        return String.valueOf(getDisplayFValue()[index]);
    }

    @Override
    public String generateStaticString(RefocusData refocusData) {
        return String.format(Locale.US, "%1.2f", getDisplayFValue()[refocusData.currentIndex]);
    }


    public void onExtractInitData(RefocusData refocusData) {
        float ratio = (float) mPhotoInfoProvider.getOriginBitmapWidth() / (float) mPhotoInfoProvider.getProcessWidth();
        // Example: an origin width of 4000 over a process width of 1000 gives a ratio of 4, so a
        // provider focus of 2000 becomes 500. prepareForExport multiplies it back by the same
        // ratio.
        refocusData.focusX = (int) (mPhotoInfoProvider.getFocusX() / ratio);
        refocusData.focusY = (int) (mPhotoInfoProvider.getFocusY() / ratio);
        int currentLevel = mPhotoInfoProvider.getBlurLevel();
        int index = findFValueIndex(currentLevel);
        // An unmatched level is logged and the index starts at 0, so currentIndex always stays
        // valid for the display array.
        if (index < 0) {
            Log.e("MegviiAdjustProcessor", "cannot find fvalue");
            index = 0;
        }
        Log.d("MegviiAdjustProcessor", String.format("blur level %d, index %d, fvalue(size:%d, value:%f); alg fvalue(size:%d, value:%f)", currentLevel, index, getDisplayFValue().length, getDisplayFValue()[index], ALG_F_VALUE.length, algFValue(index)));
        refocusData.currentIndex = index;
        refocusData.count = getDisplayFValue().length;
    }

    public int findFValueIndex(int level) {
        // Example: level 28 becomes 2.8f and matches F_VALUE index 9, while level 27 matches
        // nothing and the method returns -1. Float.compare needs exact equality, so only levels
        // that divide to the same float as a table entry match.
        float targetLevel = level / 10f;
        for (int i = 0; i < getDisplayFValue().length; i++) {
            if (Float.compare(getDisplayFValue()[i], targetLevel) == 0) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void prepareForExport(RefocusData refocusData) {
        float ratio = (float) mPhotoInfoProvider.getOriginBitmapWidth() / (float) mPhotoInfoProvider.getProcessWidth();
        refocusData.focusX = Math.round(refocusData.focusX * ratio);
        refocusData.focusY = Math.round(refocusData.focusY * ratio);
    }


    public static float algFValue(int index) {
        // Clamps indexes that are out of range: 30 reads entry 25 (1000), and -1 reads entry 0
        // (1.0).
        if (index >= ALG_F_VALUE.length) {
            index = ALG_F_VALUE.length - 1;
        } else if (index < 0) {
            index = 0;
        }
        return ALG_F_VALUE[index];
    }

    public static int getPortraitType(String name) {
        // A null name throws NullPointerException, because a switch on a String dereferences it.
        switch (name) {
            case "megvii_portrait_google":
                return ALGORITHM_NAME_MEGVII_PORTRAIT_GOOGLE;
            default:
                return ALGORITHM_NAME_DEFAULT;
        }
    }

    public boolean isRefocusOff(RefocusData refocusData) {
        // Null data counts as not off.
        return refocusData != null && algFValue(refocusData.currentIndex) == 1000f;
    }

}
