package model

import com.fenriro.sdk.core.effects.FadeEffect

/**
 * The trim, fade and volume of the selected music effect while it is edited.
 */
data class TrimmerState(val fadeEffect: FadeEffect, val durationMs: Long, val volume: Float)
