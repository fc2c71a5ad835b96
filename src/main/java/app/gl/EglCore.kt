/*
 * Sets up an EGL display and one rendering context, then creates, binds and releases the surfaces
 * drawn through it. The constructor tries GLES 3 first when asked and falls back to GLES 2. The
 * config kept from that choice is the one every later surface is made with. The surface methods
 * take handles this class created. release tears everything down and resets the fields, so a
 * second call does nothing.
 */
package app.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface

/**
 * An EGL display and context, shared with [sharedContext] when one is given. [flags] may hold
 * [FLAG_RECORDABLE] (surfaces can feed a video encoder) and [FLAG_TRY_GLES3] (GLES 3 when the
 * device has it, else GLES 2).
 */
class EglCore(sharedContext: EGLContext?, flags: Int) {

    /**
     * Set in init and reset by release; every EGL call here passes it.
     */
    var display: EGLDisplay = EGL14.EGL_NO_DISPLAY
        private set
    var context: EGLContext = EGL14.EGL_NO_CONTEXT
        private set
    /**
     * Surfaces made with this config are compatible with the context.
     */
    var config: EGLConfig? = null
        private set
    /**
     * Stays 2 unless a GLES 3 context was created.
     */
    var glVersion = 2
        private set

    init {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(display != EGL14.EGL_NO_DISPLAY) { "Unable to get EGL14 display" }
        val version = IntArray(2)
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "Unable to initialize EGL14" }
        val recordable = flags and FLAG_RECORDABLE != 0
        val share = sharedContext ?: EGL14.EGL_NO_CONTEXT
        // A failed GLES 3 attempt leaves context at EGL_NO_CONTEXT, which makes the GLES 2 attempt
        // below run.
        if (flags and FLAG_TRY_GLES3 != 0) {
            createContext(share, 3, recordable)
        }
        if (context == EGL14.EGL_NO_CONTEXT) {
            createContext(share, 2, recordable)
        }
        // Throws IllegalStateException when neither version produced a context.
        check(context != EGL14.EGL_NO_CONTEXT) { "Unable to create an EGL context" }
    }

    private fun createContext(share: EGLContext, version: Int, recordable: Boolean) {
        // The renderable type must match the requested client version, or the chosen config may
        // not support the context.
        val renderableType = if (version >= 3) EGLExt.EGL_OPENGL_ES3_BIT_KHR else EGL14.EGL_OPENGL_ES2_BIT
        val attributes = mutableListOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, renderableType,
        )
        if (recordable) attributes += listOf(EGL_RECORDABLE_ANDROID, 1)
        // EGL attribute lists must end with EGL_NONE.
        attributes += EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asks for one matching config; when there is none the fields stay untouched, so the
        // caller can fall back.
        if (!EGL14.eglChooseConfig(display, attributes.toIntArray(), 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return
        }
        val created = EGL14.eglCreateContext(
            display, configs[0], share, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE), 0
        )
        // Only a successful creation overwrites context, config and glVersion, all together.
        if (EGL14.eglGetError() == EGL14.EGL_SUCCESS && created != null && created != EGL14.EGL_NO_CONTEXT) {
            context = created
            config = configs[0]
            glVersion = version
        }
    }

    fun createOffscreenSurface(width: Int, height: Int): EGLSurface {
        val attributes = intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE)
        // Throws IllegalStateException when EGL refuses the pbuffer.
        val surface = EGL14.eglCreatePbufferSurface(display, config, attributes, 0)
        check(surface != null && surface != EGL14.EGL_NO_SURFACE) { "Unable to create a pbuffer surface" }
        return surface
    }

    /**
     * eglCreateWindowSurface accepts a Surface, SurfaceTexture or SurfaceHolder here.
     */
    fun createWindowSurface(surface: Any): EGLSurface {
        val created = EGL14.eglCreateWindowSurface(display, config, surface, intArrayOf(EGL14.EGL_NONE), 0)
        check(created != null && created != EGL14.EGL_NO_SURFACE) { "Unable to create a window surface" }
        return created
    }

    /**
     * Binds the same surface for drawing and reading on the calling thread.
     */
    fun makeCurrent(surface: EGLSurface) {
        check(EGL14.eglMakeCurrent(display, surface, surface, context)) { "eglMakeCurrent failed" }
    }

    fun makeNothingCurrent() {
        check(EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            "eglMakeCurrent failed"
        }
    }

    /**
     * Returns false instead of throwing, leaving the caller to decide how to handle a lost
     * surface.
     */
    fun swapBuffers(surface: EGLSurface): Boolean = EGL14.eglSwapBuffers(display, surface)

    /**
     * Sets the nanosecond timestamp that an encoder's input Surface attaches to the next swapped
     * frame.
     */
    fun setPresentationTime(surface: EGLSurface, nanos: Long) {
        EGLExt.eglPresentationTimeANDROID(display, surface, nanos)
    }

    fun releaseSurface(surface: EGLSurface) {
        EGL14.eglDestroySurface(display, surface)
    }

    /**
     * Destroys the context and leaves the display; later calls do nothing.
     */
    fun release() {
        // Unbinds the context before destroying it, and releases this thread's EGL state before
        // terminating the display.
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(display)
        }
        display = EGL14.EGL_NO_DISPLAY
        context = EGL14.EGL_NO_CONTEXT
        config = null
    }

    companion object {
        const val FLAG_RECORDABLE = 0x01
        const val FLAG_TRY_GLES3 = 0x02
        /**
         * Android's recordable-config attribute, which EGL14 has no constant for.
         */
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }
}
