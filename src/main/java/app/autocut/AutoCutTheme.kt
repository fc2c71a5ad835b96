/*
 * Holds one track's id, name, artist, cover and track addresses with its timed effects.
 */
package app.autocut

import effect.timeline.VisualTimedEffect

data class AutoCutTheme(
    val trackId: String,
    val trackName: String,
    val trackArtist: String,
    val trackCoverUrl: String,
    val trackUrl: String,
    val effects: List<VisualTimedEffect>
)
