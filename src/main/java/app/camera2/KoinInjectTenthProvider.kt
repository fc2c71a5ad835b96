package app.camera2

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import app.camera.TranscribeResponse

/**
 * Looks up TranscribeResponse on every invoke; this class keeps no result.
 */
class KoinInjectTenthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> TranscribeResponse {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): TranscribeResponse =
        callbacks.getKoinScope().get(TranscribeResponse::class, qualifier, parameters)
}
