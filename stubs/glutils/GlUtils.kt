// Stand-in for the engine SDK's GL helpers: the viewport covers the whole draw size.
package glutils

import android.opengl.GLES20

object GlUtils {
    fun setViewport(type: Int, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
    }
}
