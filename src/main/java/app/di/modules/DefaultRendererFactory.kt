/*
 * Returns a new EffectNamesProvider as the StringListProvider; AppModule binds it as a single, so
 * the instance is built once per container.
 */
package app.di.modules

import app.draft2.StringListProvider
import app.ui.overlay.EffectNamesProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultRendererFactory :
    (Scope, ParametersHolder) -> StringListProvider {

    override fun invoke(scope: Scope, parameters: ParametersHolder): StringListProvider =
        EffectNamesProvider()
}
