/*
 * Triggers haptic feedback through the miuix compatibility layer and exposes aliases for haptic
 * constants. The View overload forwards only when the view is attached to a window. The Context
 * overload acts only on a MIUI system whose HapticFeedbackCompat reports linear motor support, and
 * picks the constant to play from the supported haptic version. Every failure path logs and
 * returns false rather than throwing.
 */
package com.miui.extraphoto.common.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.miui.extraphoto.common.compat.SystemPropertiesCompat;

import miui.external.SdkHelper;

import miuix.util.HapticFeedbackCompat;
import miuix.view.HapticCompat;
import miuix.view.HapticFeedbackConstants;

public abstract class LinearMotorHelper {
    private static final String TAG = "LinearMotorHelper";
    /**
     * Evaluated once, at class initialisation.
     */
    public static final boolean IS_MIUI = SdkHelper.isMiuiSystem();

    public static int HAPTIC_MESH_NORMAL = HapticFeedbackConstants.MIUI_MESH_NORMAL;
    public static int HAPTIC_SWITCH = HapticFeedbackConstants.MIUI_SWITCH;
    public static int HAPTIC_MESH_LIGHT = HapticFeedbackConstants.MIUI_MESH_LIGHT;
    public static int HAPTIC_PICK_UP = HapticFeedbackConstants.MIUI_PICK_UP;
    public static int HAPTIC_POPUP_NORMAL = HapticFeedbackConstants.MIUI_POPUP_NORMAL;
    public static int HAPTIC_BOUNDARY_SPATIAL = HapticFeedbackConstants.MIUI_BOUNDARY_SPATIAL;
    public static int HAPTIC_BOUNDARY_TIME = HapticFeedbackConstants.MIUI_BOUNDARY_TIME;
    public static int HAPTIC_BUTTON_SMALL = HapticFeedbackConstants.MIUI_BUTTON_SMALL;
    public static int HAPTIC_GEAR_LIGHT = HapticFeedbackConstants.MIUI_GEAR_LIGHT;
    public static int HAPTIC_GEAR_HEAVY = HapticFeedbackConstants.MIUI_GEAR_HEAVY;
    public static int HAPTIC_BUTTON_MIDDLE = HapticFeedbackConstants.MIUI_BUTTON_MIDDLE;
    /**
     * Compared against hapticExtConstant to route that one effect to the extended feedback call.
     */
    public static int HAPTIC_BOUNDARY_BOUNCE = 201;

    /**
     * Reads the sys.haptic.motor property on the first get and caches whether it equals "linear";
     * an absent property reads as the empty string. The Object overload casts to Void before
     * delegating, so get must be passed null, since any other argument fails that cast.
     */
    public static final LazyValue LINEAR_MOTOR_SUPPORTED = new LazyValue() {
        protected Boolean onInit(Void arg) {
            return "linear".equals(SystemPropertiesCompat.get("sys.haptic.motor", ""));
        }

        @Override
        protected Object onInit(Object o) {
            return onInit((Void) o);
        }
    };

    public static boolean performHapticFeedback(View view, int hapticConstant, int hapticExtConstant) {
        if (view == null) {
            Log.d(TAG, "the view is null.");
        } else if (view.isAttachedToWindow()) {
            return performHapticFeedback(view.getContext(), hapticConstant, hapticExtConstant);
        } else {
            Log.e(TAG, "the view is not attach to window.");
        }
        return false;
    }

    /**
     * With haptic 2.0 support, hapticExtConstant is played, through the extended call only when it
     * equals HAPTIC_BOUNDARY_BOUNCE; without it, hapticConstant is played. A new
     * HapticFeedbackCompat is built on each call, and any exception gives false.
     */
    public static boolean performHapticFeedback(Context context, int hapticConstant, int hapticExtConstant) {
        if (context == null) {
            return false;
        }

        try {
            HapticFeedbackCompat hapticFeedbackCompat = new HapticFeedbackCompat(context);
            if (IS_MIUI && hapticFeedbackCompat.supportLinearMotor()) {
                if (HapticCompat.doesSupportHaptic("2.0")) {
                    if (hapticExtConstant == HAPTIC_BOUNDARY_BOUNCE) {
                        return hapticFeedbackCompat.performExtHapticFeedback(hapticExtConstant);
                    } else {
                        return hapticFeedbackCompat.performHapticFeedback(hapticExtConstant);
                    }
                } else {
                    return hapticFeedbackCompat.performHapticFeedback(hapticConstant);
                }
            } else {
                Log.d(TAG, "the device is not support LinearMotorVibrate.");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "performHapticFeedbackV2  exception: ", e);
            return false;
        }
    }
}
