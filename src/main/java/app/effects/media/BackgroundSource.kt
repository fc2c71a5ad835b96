package app.effects.media

import app.media3.MediaItem

/**
 * Either no background, or one backed by a MediaItem.
 */
sealed class BackgroundSource {

    object EmptyBackground : BackgroundSource()

    data class BackgroundFile(val resource: MediaItem) : BackgroundSource()
}
