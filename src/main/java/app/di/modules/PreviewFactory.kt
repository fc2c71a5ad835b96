package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.camera.OverlayAnimator
import app.ui.overlay.ScaleAnimator

object PreviewFactory: Function2<Scope, ParametersHolder, OverlayAnimator> {
    /**
     * Each OverlayAnimator request gets a new ScaleAnimator; scope and params go unused.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): OverlayAnimator {
        return ScaleAnimator()
    }
}
