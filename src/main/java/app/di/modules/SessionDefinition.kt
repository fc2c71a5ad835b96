/*
 * Koin definition that answers app.camera.PlaybackListener requests with a new
 * NoOpPlaybackListener, resolving nothing from the scope and ignoring the parameters.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.camera.PlaybackListener
import app.ui.overlay.NoOpPlaybackListener

internal class SessionDefinition private constructor() : Function2<Scope, ParametersHolder, app.camera.PlaybackListener> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): app.camera.PlaybackListener {
        return NoOpPlaybackListener()
    }

    companion object {
        val INSTANCE = SessionDefinition()
    }
}
