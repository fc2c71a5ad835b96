/*
 * Runs a block on a new thread after creating an EglCore and making it current with no surface.
 * The EglCore is released in a finally, whether the block returns or throws.
 */
package app.effects

import android.opengl.EGL14
import app.gl.EglCore

internal class WorkThread(work: () -> Unit) : Thread(Runnable { runWork(work) }) {

    companion object {

        private fun runWork(
            work: () -> Unit
        ) {
            val eglCore = EglCore(null, 2)
            eglCore.makeCurrent(EGL14.EGL_NO_SURFACE)

            try {
                work.invoke()
            } finally {
                eglCore.release()
            }
        }
    }
}
