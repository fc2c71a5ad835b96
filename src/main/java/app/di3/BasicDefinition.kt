/*
 * Koin definition that ignores its scope and parameters and builds a new, empty PlayerHolder on
 * each call.
 */
package app.di3

import app.json.PlayerHolder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object BasicDefinition : Function2<Scope, ParametersHolder, PlayerHolder> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): PlayerHolder {
        return PlayerHolder()
    }
}
