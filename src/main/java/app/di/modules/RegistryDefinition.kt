/*
 * Koin definition that ignores its scope and parameters and returns a new EffectFinder, with no
 * dependencies, on each call.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.captions3.EffectFinder

internal class RegistryDefinition : Function2<Scope, ParametersHolder, EffectFinder> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): EffectFinder {
        return EffectFinder()
    }

    companion object {
        val INSTANCE = RegistryDefinition()
    }
}
