/*
 * Plays a one-shot vibration through the system Vibrator. It does nothing on devices that have no
 * vibrator and picks the call to make by API level.
 */
package app.effects.media

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

class VibratorHaptics(context: Context) : VibrationPlayer {
    private val vibrator: Vibrator =
        context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    override fun vibrate(durationMs: Long) {
        if (!vibrator.hasVibrator()) return

        // From Q on, a one-shot effect at default amplitude is used; older versions use the
        // deprecated call that takes only a duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val effect = VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE)
            vibrator.vibrate(effect)
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(durationMs)
        }
    }
}
