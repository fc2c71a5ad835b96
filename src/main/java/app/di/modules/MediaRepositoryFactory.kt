package app.di.modules

import app.camera.CameraCounter
import app.ui.overlay.TimerDurationOptions

object MediaRepositoryFactory : qp.p_2<iu.a_2, fu.a_2, CameraCounter> {
    /**
     * The CameraCounter handed out is a new TimerDurationOptions; scope is unused.
     */
    override fun invoke(scope: iu.a_2, params: fu.a_2): CameraCounter {
        return TimerDurationOptions()
    }
}
