package app.effects.media

import app.media.MediaResource

/**
 * Either no background, or one backed by a MediaResource.
 */
sealed class BackgroundSource {

    object EmptyBackground : BackgroundSource()

    data class BackgroundFile(val resource: MediaResource) : BackgroundSource()
}
