package pip

import android.content.Context
import app.gl.EglCore

/**
 * Source of the picture-in-picture players the camera draws next to its own frames; the camera
 * SDK manager receives the shared instance.
 */
interface PipProvider {
    /** A player for the render thread whose GL context is [eglCore]. */
    fun createPlayer(context: Context, eglCore: EglCore): PipPlayer = PipPlayer()
}
