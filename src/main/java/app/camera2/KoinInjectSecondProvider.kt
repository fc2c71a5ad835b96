package app.camera2

import android.content.ComponentCallbacks
import app.draft2.DurationFormatter2

/**
 * Looks up DurationFormatter2 on every invoke; this class keeps no result itself.
 */
class KoinInjectSecondProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: gu.a_2?,
    private val parameters: (() -> Any?)?
) : () -> DurationFormatter2 {
    override fun invoke(): DurationFormatter2 =
        qt.a_2.a(callbacks).c(DurationFormatter2::class, qualifier, parameters)
}
