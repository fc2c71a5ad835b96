package pip

import android.content.Context
import app.gl.EglCore
import fenriro.pip.ExoPlayerPiPSource

/**
 * Source of the picture-in-picture players the camera draws next to its own frames; the camera
 * SDK manager receives the shared instance.
 */
interface PipProvider {
    /** A player for the render thread whose GL context is [eglCore] (current): the PiP source decodes into its texture. */
    fun createPlayer(context: Context, eglCore: EglCore): PipPlayer = PipPlayer(ExoPlayerPiPSource(context).apply { initialize() })
}
