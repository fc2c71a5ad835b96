/*
 * Returns a new SoundWaveViewBinder; AppModule registers it once, as the single under the
 * musicEffectTimelineViewProvider qualifier.
 */
package app.di.modules

import app.editor3.TimedEffectRenderer
import app.timeline2.SoundWaveViewBinder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EmptyCacheFactory :
    (Scope, ParametersHolder) -> TimedEffectRenderer {

    override fun invoke(scope: Scope, parameters: ParametersHolder): TimedEffectRenderer = SoundWaveViewBinder()
}
