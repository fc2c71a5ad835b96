package app.camera2

import android.content.ComponentCallbacks
import app.camera.Scaler

/**
 * Looks up Scaler on every invoke; this class caches nothing.
 */
class KoinInjectSixthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: gu.a_2?,
    private val parameters: (() -> Any?)?
) : () -> Scaler {
    override fun invoke(): Scaler =
        qt.a_2.a(callbacks).c(Scaler::class, qualifier, parameters)
}
