package domain

import com.fenriro.sdk.veui.domain.effects.EditorMusicEffect

/**
 * Shortens the effect so it ends with the video. A video length of 0 (not known yet) leaves it
 * as it is.
 */
fun EditorMusicEffect.adjustToVideo(videoDurationMs: Long): EditorMusicEffect {
    val availableMs = (videoDurationMs - startOnTimelineMs).coerceAtLeast(0)
    return if (videoDurationMs > 0 && effectDurationMs > availableMs) {
        copy(effectDurationMs = availableMs)
    } else {
        this
    }
}

/**
 * Compares everything but the wave data, which is filled in later.
 */
fun EditorMusicEffect.isDifferentFrom(other: EditorMusicEffect): Boolean =
    copy(waveData = null) != other.copy(waveData = null)
