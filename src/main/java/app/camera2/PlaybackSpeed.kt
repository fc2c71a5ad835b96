/*
 * Pairs each playback speed with its ZoomLevel value and label string resource. X1 is both the
 * default and the fallback for any unmatched level.
 */
package app.camera2

import app.resources.R.string as StringIds
import app.ui.ZoomLevel

enum class PlaybackSpeed(val speed: ZoomLevel, val textRes: Int) {
    X05(ZoomLevel.X05, StringIds.speedX05),
    X1(ZoomLevel.X1, StringIds.speedX1),
    X2(ZoomLevel.X2, StringIds.speedX2),
    X3(ZoomLevel.X3, StringIds.speedX3);

    companion object {
        private val DEFAULT_SPEED = X1
        val default get() = DEFAULT_SPEED
        /**
         * Returns the first entry whose speed equals the argument. For example, ZoomLevel.X2 gives
         * X2, and a level no entry uses gives X1.
         */
        fun fromSpeed(speed: ZoomLevel) =
            entries.firstOrNull { it.speed == speed } ?: DEFAULT_SPEED
    }
}
