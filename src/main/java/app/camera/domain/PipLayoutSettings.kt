package app.camera.domain

import gallery.LayoutItem
import pip.params.PiPParamsComposition

/**
 * A PiP layout the camera can draw, as the SDK takes it.
 */
data class PipLayoutSettings(
    val layout: PiPParamsComposition,
    override val iconRes: Int,
    override val stringRes: Int
) : LayoutItem {

    fun withAction(action: PipLayoutAction): PipLayoutSettings = copy(layout = action.apply(layout))
}
