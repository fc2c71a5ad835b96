/*
 * Provides the Overlay as a new TimerOverlay, built without any dependency from the scope or the
 * parameters.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.camera.Overlay
import app.ui.overlay.TimerOverlay

object ExportFactoryDefinition : Function2<Scope, ParametersHolder, Overlay> {
    override fun invoke(scope: Scope, params: ParametersHolder): Overlay {
        return TimerOverlay()
    }
}
