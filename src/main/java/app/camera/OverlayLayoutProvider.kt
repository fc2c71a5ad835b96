package app.camera

import android.util.Size
import gallery.LayoutItem

internal interface OverlayLayoutProvider {
    /**
     * insetsOffset and screenSize are the inputs from which overlay items are built.
     */
    fun getOverlayItems(insetsOffset: Int, screenSize: Size): List<LayoutItem>
}
