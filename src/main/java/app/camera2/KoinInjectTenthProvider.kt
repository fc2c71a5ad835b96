/*
 * Resolves PlaybackListener, imported under the alias TranscribeResponse, from the Koin scope of
 * the given component callbacks on every invocation of the provider.
 */
@file:OptIn(KoinInternalApi::class)

package app.camera2

import org.koin.core.annotation.KoinInternalApi
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import android.content.ComponentCallbacks
import app.camera.PlaybackListener as TranscribeResponse

class KoinInjectTenthProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> TranscribeResponse {
    /**
     * The lookup goes by the PlaybackListener class, so the alias has no effect on which
     * definition is chosen.
     */
    override fun invoke(): TranscribeResponse =
        callbacks.getKoinScope().get(TranscribeResponse::class, qualifier, parameters)
}
