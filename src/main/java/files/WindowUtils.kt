/*
 * Changes a window's gravity, reassigning its attributes so the window applies the change.
 */
package files

import android.view.Window

object WindowUtils {

    fun setGravity(window: Window, gravity: Int) {
        window.attributes = window.attributes.also { it.gravity = gravity }
    }
}
