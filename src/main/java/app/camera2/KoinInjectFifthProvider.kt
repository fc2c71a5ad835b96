package app.camera2

import android.content.ComponentCallbacks
import app.effects.media.MediaAccessChecker

/**
 * Looks up MediaAccessChecker on every invoke using the stored qualifier and parameters.
 */
class KoinInjectFifthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: gu.a_2?,
    private val parameters: (() -> Any?)?
) : () -> MediaAccessChecker {
    override fun invoke(): MediaAccessChecker =
        qt.a_2.a(callbacks).c(MediaAccessChecker::class, qualifier, parameters)
}
