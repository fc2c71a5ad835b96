package app.camera2

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import app.camera.Scaler

/**
 * Looks up Scaler on every invoke; this class caches nothing.
 */
class KoinInjectSixthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Scaler {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): Scaler =
        callbacks.getKoinScope().get(Scaler::class, qualifier, parameters)
}
