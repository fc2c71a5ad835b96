/*
 * Builds the TimerStateProvider, imported under the alias ThumbsStore, as a TagTimerStateProvider
 * seeded with the durations of the CameraCounter resolved from the scope.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.camera.CameraCounter
import app.camera.TagTimerStateProvider
import app.camera.TimerStateProvider as ThumbsStore

object MediaSourceFactory: Function2<Scope, ParametersHolder, ThumbsStore> {

    override fun invoke(
        scope: Scope,
        params: ParametersHolder
    ): ThumbsStore {
        val index = scope.get<CameraCounter>(CameraCounter::class)
        return TagTimerStateProvider(index.durations)
    }
}
