package app.camera2

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import app.effects.media.ClickGuard

/**
 * Looks up ClickGuard on every invoke; this class keeps no result.
 */
class KoinInjectSeventhProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ClickGuard {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): ClickGuard =
        callbacks.getKoinScope().get(ClickGuard::class, qualifier, parameters)
}
