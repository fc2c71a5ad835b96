/*
 * Builds a mask renderer for a width, height and render mode.
 */
package app.effect

import app.render.RenderMode

interface MaskFactory {
    val isReady: Boolean

    fun createSession(w: Int, h: Int, consistencyMode: RenderMode): MaskRenderer
}
