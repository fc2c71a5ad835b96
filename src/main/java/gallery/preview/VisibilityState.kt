/*
 * Holds a single visible flag, false until show is called.
 */
package gallery.preview

class VisibilityState {

    private var visible = false

    fun show() {
        visible = true
    }

    fun hide() {
        visible = false
    }

    fun isShown(): Boolean = visible
}
