/*
 * Returns a new EmptyStringListProvider on each call, so each binding that uses this factory,
 * unqualified and fxEffectsOrderProvider, holds its own instance.
 */
package app.di.modules

import app.draft2.EffectOrderProvider
import app.ui.overlay.EmptyStringListProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultEffectProviderFactory :
    (Scope, ParametersHolder) -> EffectOrderProvider {

    override fun invoke(scope: Scope, parameters: ParametersHolder): EffectOrderProvider = EmptyStringListProvider()
}
