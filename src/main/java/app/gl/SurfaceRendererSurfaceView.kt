package app.gl

import android.view.Surface

/**
 * The window surface a player draws on: an [EglSurface] on [surface]; with [releaseSurface] the
 * Surface itself is released together with it.
 */
class SurfaceRendererSurfaceView(
    eglCore: EglCore?,
    private val surface: Surface,
    private val releaseSurface: Boolean
) : EglSurface(requireNotNull(eglCore), surface) {

    override fun release() {
        super.release()
        if (releaseSurface) surface.release()
    }
}
