/*
 * Resolves the AnimationController definition, imported under the alias SurfaceRenderer, from the
 * Koin scope of the given component callbacks whenever the provider is invoked.
 */
@file:OptIn(KoinInternalApi::class)

package app.camera2

import org.koin.core.annotation.KoinInternalApi
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import android.content.ComponentCallbacks
import app.camera.AnimationController as SurfaceRenderer

class KoinInjectEighthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> SurfaceRenderer {
    /**
     * Each call looks the scope up again. A null qualifier or null parameters selects the
     * unqualified definition with no injected parameters.
     */
    override fun invoke(): SurfaceRenderer =
        callbacks.getKoinScope().get(SurfaceRenderer::class, qualifier, parameters)
}
