/*
 * Playback states, each with an optional theme attribute for its icon; USER_TRACKING_TIMELINE has
 * none and keeps null.
 */
package app.editor4

import androidx.annotation.AttrRes
import app.resources.R.attr as ThemeAttrs

enum class PlaybackState(
    @AttrRes
    val iconAttrResId: Int? = null,
) {
    PAUSED(ThemeAttrs.iconPaused),
    PLAYING(ThemeAttrs.iconPlaying),
    PLAYING_ALONG_WITH_EFFECT(ThemeAttrs.iconPlayingAlongWithEffect),
    USER_TRACKING_TIMELINE,
}
