/*
 * Answers requests for CameraCounter with a new TimerDurationOptions. MediaSourceFactory reads its
 * durations from the CameraCounter it resolves.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.camera.CameraCounter
import app.ui.overlay.TimerDurationOptions

object MediaRepositoryFactory : Function2<Scope, ParametersHolder, CameraCounter> {
    override fun invoke(scope: Scope, params: ParametersHolder): CameraCounter {
        return TimerDurationOptions()
    }
}
