/*
 * Returns a new EmptyStringListProvider on each call, so transitionOrderProvider and
 * transitionEffectsOrderProvider, which both use this factory, hold separate instances.
 */
package app.di.modules

import app.draft2.EffectOrderProvider
import app.ui.overlay.EmptyStringListProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultTransitionProviderFactory :
    (Scope, ParametersHolder) -> EffectOrderProvider {

    override fun invoke(scope: Scope, parameters: ParametersHolder): EffectOrderProvider = EmptyStringListProvider()
}
