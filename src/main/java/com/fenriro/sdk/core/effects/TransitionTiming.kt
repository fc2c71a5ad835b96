/*
 * Extension helpers on ExportManager fade lengths: flags that tell which fades are set, and
 * fitToDuration, which scales or caps both fades so they fit a track of the given length.
 */
package com.fenriro.sdk.core.effects

import kotlin.math.roundToLong

val ExportManager.hasFadeIn: Boolean
    get() = fadeIn > 0

val ExportManager.hasFadeOut: Boolean
    get() = fadeOut > 0

val ExportManager.isEmpty: Boolean
    get() = fadeIn == 0L && fadeOut == 0L

fun ExportManager.fitToDuration(trackDuration: Long): ExportManager {
    if (isEmpty) {
        return copy()
    }

    return if (fadeIn + fadeOut < trackDuration) {
        val maxFade = trackDuration / 2

        // Even when the sum fits, each fade is capped at half the track: a track of 1000 with
        // fades of 700 and 200 gives 500 and 200.
        copy(
            fadeIn = fadeIn.coerceIn(0, maxFade),
            fadeOut = fadeOut.coerceIn(0, maxFade),
        )
    } else if (fadeIn == fadeOut) {
        val fadeInMs = (trackDuration / 2F).roundToLong()

        ExportManager(
            fadeIn = fadeInMs,
            fadeOut = trackDuration - fadeInMs
        )
    } else {
        // Scales both fades by track divided by their sum, then caps each at half the track: a
        // track of 1000 with fades of 900 and 300 gives 750, capped to 500, and 250.
        val fadeRatio = trackDuration / (fadeIn + fadeOut).toDouble()
        val maxFade = trackDuration / 2

        ExportManager(
            fadeIn = (fadeIn * fadeRatio).roundToLong().coerceIn(0, maxFade),
            fadeOut = (fadeOut * fadeRatio).roundToLong().coerceIn(0, maxFade)
        )
    }
}
