package app.di.modules

import app.camera.PlaybackListener
import app.ui.overlay.NoOpPlaybackListener

internal class SessionDefinition private constructor() : Function2<iu.a_2, fu.a_2, app.camera.PlaybackListener> {
    /**
     * Ignores scope and parameters and returns a new NoOpPlaybackListener on every call.
     */
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): app.camera.PlaybackListener {
        return NoOpPlaybackListener()
    }

    companion object {
        val INSTANCE = SessionDefinition()
    }
}
