package app.camera2

import android.content.ComponentCallbacks
import app.effects.media.ImageLoader

/**
 * Looks up ImageLoader with the given qualifier and parameters on every invoke.
 */
class KoinInjectFirstProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: gu.a_2?,
    private val parameters: (() -> Any?)?
) : () -> ImageLoader {
    override fun invoke(): ImageLoader =
        qt.a_2.a(callbacks).c(ImageLoader::class, qualifier, parameters)
}
