/*
 * Returns a new EmptyStringListProvider with no dependencies; this is the instance behind the
 * maskOrderProvider single that both AR handler factories resolve.
 */
package app.di.modules

import app.draft2.EffectOrderProvider
import app.ui.overlay.EmptyStringListProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultMaskProviderFactory :
    (Scope, ParametersHolder) -> EffectOrderProvider {

    override fun invoke(scope: Scope, parameters: ParametersHolder): EffectOrderProvider = EmptyStringListProvider()
}
