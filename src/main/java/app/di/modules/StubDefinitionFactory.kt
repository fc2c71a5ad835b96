/*
 * Returns a new FailingDefinition, so resolving Definition from the container gives an object
 * whose execute always throws.
 */
package app.di.modules

import app.definition.Definition
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StubDefinitionFactory : (Scope, ParametersHolder) -> Definition {

    override fun invoke(scope: Scope, parameters: ParametersHolder): Definition = FailingDefinition()
}
