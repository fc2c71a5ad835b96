package app.camera2

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import app.effects.media.MediaAccessChecker

/**
 * Looks up MediaAccessChecker on every invoke using the stored qualifier and parameters.
 */
class KoinInjectFifthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> MediaAccessChecker {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): MediaAccessChecker =
        callbacks.getKoinScope().get(MediaAccessChecker::class, qualifier, parameters)
}
