package app.gl

import android.opengl.EGL14
import android.opengl.EGLSurface

/**
 * An EGL surface of [eglCore]: offscreen of the given size, or on a window / encoder input surface.
 */
open class EglSurface private constructor(protected val eglCore: EglCore, private var eglSurface: EGLSurface) {

    constructor(eglCore: EglCore, width: Int, height: Int) : this(eglCore, eglCore.createOffscreenSurface(width, height))

    constructor(eglCore: EglCore, surface: Any) : this(eglCore, eglCore.createWindowSurface(surface))

    fun makeCurrent() = eglCore.makeCurrent(eglSurface)

    fun swapBuffers(): Boolean = eglCore.swapBuffers(eglSurface)

    fun setPresentationTime(nanos: Long) = eglCore.setPresentationTime(eglSurface, nanos)

    open fun release() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) eglCore.releaseSurface(eglSurface)
        eglSurface = EGL14.EGL_NO_SURFACE
    }
}
