package app.camera.domain

import pip.params.PiPParamsComposition

/**
 * A PiP layout the camera can draw, as the SDK takes it.
 */
data class PipLayoutSettings(val layout: PiPParamsComposition) {

    fun withAction(action: PipLayoutAction): PipLayoutSettings = copy(layout = action.apply(layout))
}
