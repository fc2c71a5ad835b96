/*
 * Bundles a fade effect value, a playback duration and a volume.
 */
package app.timeline2

import com.fenriro.sdk.core.effects.l_2

data class MusicTrimmerData(
    val fadeEffect: l_2,
    val playbackDuration: Long,
    val volume: Float,
)
