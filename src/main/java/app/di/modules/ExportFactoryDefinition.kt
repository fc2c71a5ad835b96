package app.di.modules

import app.camera.Overlay
import app.ui.overlay.TimerOverlay

/**
 * Each Overlay request gets a new TimerOverlay; scope and params go unused.
 */
object ExportFactoryDefinition : qp.p_2<iu.a_2, fu.a_2, Overlay> {
    override fun invoke(scope: iu.a_2, params: fu.a_2): Overlay {
        return TimerOverlay()
    }
}
