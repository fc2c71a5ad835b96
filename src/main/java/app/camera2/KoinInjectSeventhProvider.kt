package app.camera2

import android.content.ComponentCallbacks
import app.effects.media.ClickGuard

/**
 * Looks up ClickGuard on every invoke; this class keeps no result.
 */
class KoinInjectSeventhProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: gu.a_2?,
    private val parameters: (() -> Any?)?
) : () -> ClickGuard {
    override fun invoke(): ClickGuard =
        qt.a_2.a(callbacks).c(ClickGuard::class, qualifier, parameters)
}
