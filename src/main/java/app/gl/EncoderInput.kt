package app.gl

import android.graphics.SurfaceTexture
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

    constructor(eglCore: EglCore, texture: SurfaceTexture) : this(eglCore, Surface(texture), true)

    /** Makes this surface current for the frame's drawing; false when EGL refuses. */
    fun encodeFrame(): Boolean = try {
        makeCurrent()
        true
    } catch (e: IllegalStateException) {
        false
    }

    override fun release() {
        super.release()
        if (releaseSurface) surface.release()
    }
}
