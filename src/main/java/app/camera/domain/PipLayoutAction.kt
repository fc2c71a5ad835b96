package app.camera.domain

import pip.params.PiPParamsComposition

/**
 * A change the user applies to the checked PiP layout.
 */
fun interface PipLayoutAction {
    fun apply(layout: PiPParamsComposition): PiPParamsComposition
}
