package app.effects2

import android.opengl.GLES20
import android.util.Log
import app.gl.EglCore

/**
 * Reads the GL renderer name on a thread of its own, in a throwaway 1x1 offscreen context.
 */
class RendererDetectThread : Thread("RendererDetectThread") {

    @Volatile
    private var renderer: String? = null

    override fun run() {
        try {
            val eglCore = EglCore(null, 0)
            try {
                val surface = eglCore.createOffscreenSurface(1, 1)
                try {
                    eglCore.makeCurrent(surface)
                    renderer = GLES20.glGetString(GLES20.GL_RENDERER)
                    eglCore.makeNothingCurrent()
                } finally {
                    eglCore.releaseSurface(surface)
                }
            } finally {
                eglCore.release()
            }
        } catch (e: RuntimeException) {
            Log.w("RendererDetectThread", "Cannot read the GL renderer", e)
        }
    }

    /**
     * Null when no GL context could be made.
     */
    fun startAndGetRenderer(): String? {
        start()
        join()
        return renderer
    }
}
