/*
 * Holds one process-wide Vibrator chosen by initialize and plays one-shot vibrations through it.
 * initialize must run first; until it does, canPlayVibration is false and vibrate does nothing.
 */
package caravan.renroria.net.caravanandroidtools;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

public class VibrationHelper {

    private static Vibrator vibrator;

    public static void initialize(Context context) {
        // From API 31 the default vibrator comes from VibratorManager; below that, or when the
        // manager is null, the older vibrator service is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (vibratorManager != null) {
                vibrator = vibratorManager.getDefaultVibrator();
                return;
            }
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static boolean canPlayVibration() {
        // VibrationEffect needs API 26, and devices without amplitude control are excluded as
        // well, so such devices never vibrate through vibrate.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && vibrator != null && vibrator.hasAmplitudeControl();
    }

    /**
     * createOneShot throws if milliseconds is not positive, or if amplitude is neither 1..255 nor
     * VibrationEffect.DEFAULT_AMPLITUDE.
     */
    public static void vibrate(int milliseconds, int amplitude) {
        if (canPlayVibration()) {
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(milliseconds, amplitude);
            vibrator.vibrate(vibrationEffect);
        }
    }
}
