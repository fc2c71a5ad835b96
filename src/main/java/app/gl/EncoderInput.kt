package app.gl

import android.view.Surface

/**
 * The EGL window surface on an encoder's input [surface]; [releaseSurface] also releases the
 * Surface with it.
 */
class EncoderInput(
    eglCore: EglCore,
    private val surface: Surface,
    private val releaseSurface: Boolean
) : EglSurface(eglCore, surface) {

    override fun release() {
        super.release()
        if (releaseSurface) surface.release()
    }
}
