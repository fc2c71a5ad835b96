/*
 * Returns a new ControlsPresenter as the SurfaceRenderer; AppModule binds it as a factory, so
 * every lookup gets a fresh presenter.
 */
package app.di.modules

import app.camera.SurfaceRenderer
import app.ui.overlay.ControlsPresenter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultSessionFactory : (Scope, ParametersHolder) -> SurfaceRenderer {

    override fun invoke(scope: Scope, parameters: ParametersHolder): SurfaceRenderer = ControlsPresenter()
}
