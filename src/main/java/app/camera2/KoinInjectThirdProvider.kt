package app.camera2

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import app.draft2.DurationFormatter2

/**
 * Same DurationFormatter2 lookup as KoinInjectSecondProvider; nothing is cached here.
 */
class KoinInjectThirdProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> DurationFormatter2 {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): DurationFormatter2 =
        callbacks.getKoinScope().get(DurationFormatter2::class, qualifier, parameters)
}
