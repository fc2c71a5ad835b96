/*
 * A theme pairs one track's details with its timed effects; the params hold a list of themes and a
 * selected index.
 */
package com.fenriro.sdk.veui.domain

data class SerializableAutoCutTheme(
    val trackId: String,
    val trackName: String,
    val trackArtist: String,
    val trackUrl: String,
    val trackCoverUrl: String,
    val effects: List<SerializableTimedEffectParams>
)

data class SerializableAutoCutThemeParams(val selectedThemeIndex: Int, val themes: List<SerializableAutoCutTheme>)
