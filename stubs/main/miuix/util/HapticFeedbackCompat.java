// Stand-in for miuix.util.HapticFeedbackCompat (MIUI UI library, not served): a linear motor is
// reported by sys.haptic.motor; feedback is a short click on the device vibrator.
package miuix.util;

import android.content.Context;
import android.os.SystemProperties;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class HapticFeedbackCompat {
    private final Vibrator mVibrator;

    public HapticFeedbackCompat(Context context) {
        mVibrator = context.getSystemService(Vibrator.class);
    }

    public boolean supportLinearMotor() {
        return "linear".equals(SystemProperties.get("sys.haptic.motor", ""));
    }

    public boolean performHapticFeedback(int effect) {
        if (mVibrator == null || !mVibrator.hasVibrator()) {
            return false;
        }
        mVibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK));
        return true;
    }

    public boolean performExtHapticFeedback(int effect) {
        return performHapticFeedback(effect);
    }
}
