package app.camera2

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import app.camera.RecordingMode

/**
 * Looks up RecordingMode on every invoke; this class keeps no result.
 */
class KoinInjectNinthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> RecordingMode {
    @OptIn(KoinInternalApi::class)
    override fun invoke(): RecordingMode =
        callbacks.getKoinScope().get(RecordingMode::class, qualifier, parameters)
}
