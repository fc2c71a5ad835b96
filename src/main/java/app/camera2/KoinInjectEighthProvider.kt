package app.camera2

import android.content.ComponentCallbacks
import app.camera.SurfaceRenderer

/**
 * Looks up SurfaceRenderer on every invoke; this class keeps no result.
 */
class KoinInjectEighthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: gu.a_2?,
    private val parameters: (() -> Any?)?
) : () -> SurfaceRenderer {
    override fun invoke(): SurfaceRenderer =
        qt.a_2.a(callbacks).c(SurfaceRenderer::class, qualifier, parameters)
}
