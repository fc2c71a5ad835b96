/*
 * Pairs a track id with its parsed timed effects.
 */
package app.autocut

import effect.timeline.VisualTimedEffect

data class AutoCutThemeWithTrackId(val trackId: String, val effects: List<VisualTimedEffect>)
