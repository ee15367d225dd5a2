/*
 * Builds one DynamicEffect per DynamicConfig, choosing the subclass by dynamicType and handing
 * each the same photo provider, native context, display and asset manager. Callers fetch an effect
 * by list index. The fetched effect becomes the current one, and release destroys only that
 * effect.
 */
package com.miui.extraphoto.refocus.core.dynamic;

import android.content.res.AssetManager;

import com.miui.extraphoto.refocus.IDisplay;
import com.miui.extraphoto.refocus.PhotoInfoProvider;
import com.miui.extraphoto.refocus.manager.DualPhotoNativeContext;

import java.util.ArrayList;
import java.util.List;

public class ArcSoftDynamicManager implements DynamicManager {
    private static final int DYNAMIC_TYPE_NONE = 0;
    private static final int DYNAMIC_TYPE_SPIN = 1;
    private static final int DYNAMIC_TYPE_MOTION = 2;
    private static final int DYNAMIC_TYPE_ZOOM_BASIC = 3;
    private static final int DYNAMIC_TYPE_ZOOM_HEART = 4;
    private static final int DYNAMIC_TYPE_ZOOM_STAR = 5;
    private PhotoInfoProvider mPhotoInfoProvider;
    private DualPhotoNativeContext mDualPhotoNativeContext;
    private AssetManager mAssetManager;
    private IDisplay mDisplay;
    private DynamicEffect currentEffect;
    /**
     * Filled in config order by setDynamicConfigs, so an index into this list matches the position
     * of the config that produced it.
     */
    private List<DynamicEffect> mDynamicEffectList = new ArrayList<>();

    public ArcSoftDynamicManager(PhotoInfoProvider photoInfoProvider, DualPhotoNativeContext dualPhotoNativeContext,
                                 AssetManager assetManager, IDisplay display) {
        mPhotoInfoProvider = photoInfoProvider;
        mDualPhotoNativeContext = dualPhotoNativeContext;
        mAssetManager = assetManager;
        mDisplay = display;
    }

    @Override
    public void setDynamicConfigs(List<DynamicConfig> dynamicConfigs) {
        // Entries are appended without clearing, so a second call adds to the effects already
        // built rather than replacing them.
        for (DynamicConfig dynamicConfig : dynamicConfigs) {
            mDynamicEffectList.add(generateEffect(dynamicConfig, mPhotoInfoProvider, mDualPhotoNativeContext, mDisplay, mAssetManager));
        }
    }

    private DynamicEffect generateEffect(DynamicConfig dynamicConfig, PhotoInfoProvider photoInfoProvider,
                                         DualPhotoNativeContext dualPhotoNativeContext, IDisplay display,
                                         AssetManager assetManager) {
        DynamicEffect dynamicEffect;
        // Types 3 and 4 both produce DynamicEffectBasic. Type 0 and any value outside 0..5 fall
        // back to DynamicEffectNone, which renders once and posts no frame callback.
        switch (dynamicConfig.dynamicType) {
            case DYNAMIC_TYPE_SPIN:
                dynamicEffect = new DynamicEffectSpin();
                break;
            case DYNAMIC_TYPE_MOTION:
                dynamicEffect = new DynamicEffectMotion();
                break;
            case DYNAMIC_TYPE_ZOOM_BASIC:
                dynamicEffect = new DynamicEffectBasic();
                break;
            case DYNAMIC_TYPE_ZOOM_HEART:
                dynamicEffect = new DynamicEffectBasic();
                break;
            case DYNAMIC_TYPE_ZOOM_STAR:
                dynamicEffect = new DynamicEffectStar();
                break;
            case DYNAMIC_TYPE_NONE:
            default:
                dynamicEffect = new DynamicEffectNone();
                break;
        }
        // The config is applied first. In DynamicEffectBasic it sets mCoefficient to 0.5, which
        // prepareForExport later multiplies rather than replaces.
        dynamicEffect.setDynamicConfig(dynamicConfig);
        dynamicEffect.setPhotoInfoProvider(photoInfoProvider);
        dynamicEffect.setDualPhotoNativeContext(dualPhotoNativeContext);
        dynamicEffect.setDisplay(display);
        dynamicEffect.setAssetManager(assetManager);
        return dynamicEffect;
    }

    @Override
    public void release() {
        // Only the effect last returned by getDynamicEffect is destroyed; effects fetched earlier,
        // or never fetched, stay in the list untouched. Clearing the field makes a repeated call
        // do nothing.
        if (currentEffect != null) {
            currentEffect.destroyEffect();
            currentEffect = null;
        }
    }

    @Override
    public DynamicEffect getDynamicEffect(int index) {
        // ArrayList.get throws IndexOutOfBoundsException for an index outside the list. The
        // fetched effect is remembered so release can tear it down.
        currentEffect = mDynamicEffectList.get(index);
        return currentEffect;
    }
}
