package app.di.modules

import app.camera.OverlayAnimator
import app.ui.overlay.ScaleAnimator

object PreviewFactory: qp.p_2<iu.a_2, fu.a_2, OverlayAnimator> {
    /**
     * Each OverlayAnimator request gets a new ScaleAnimator; scope and params go unused.
     */
    override fun invoke(scope: iu.a_2, params: fu.a_2): OverlayAnimator {
        return ScaleAnimator()
    }
}
