/*
 * Produces the QueryProvider binding by calling the top-level createProvider function, with no
 * input taken from the scope.
 */
package app.di3

import app.json.QueryProvider
import app.json.createProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StaticFactoryDefinition : Function2<Scope, ParametersHolder, QueryProvider> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): QueryProvider {
        return createProvider()
    }
}
