/*
 * Returns a new DefaultTimedEffectRenderer; AppModule registers it once, as the single under the
 * fenneNorTimelineViewProvider qualifier.
 */
package app.di.modules

import app.editor3.TimedEffectRenderer
import app.renderer.DefaultTimedEffectRenderer
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultHolderFactory :
    (Scope, ParametersHolder) -> TimedEffectRenderer {

    override fun invoke(scope: Scope, parameters: ParametersHolder): TimedEffectRenderer = DefaultTimedEffectRenderer()
}
