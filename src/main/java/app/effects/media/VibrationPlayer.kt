/*
 * Plays a single haptic pulse that lasts the given number of milliseconds.
 */
package app.effects.media

interface VibrationPlayer {
    fun vibrate(durationMs: Long)
}
