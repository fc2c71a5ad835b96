/*
 * Koin definition that supplies BlurSettings by delegating to BlurSettingsFactory.create, with no
 * scope lookups, so it depends on no other binding.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.blur.BlurSettings
import app.blur.BlurSettingsFactory

internal class DefaultSettingsDefinition : Function2<Scope, ParametersHolder, BlurSettings> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): BlurSettings {
        return BlurSettingsFactory.create()
    }

    companion object {
        val INSTANCE = DefaultSettingsDefinition()
    }
}
