/*
 * Delegates to SourceFactory.create() to produce the SourceFactory.Source binding, taking no input
 * from the scope or parameters.
 */
package app.di3

import app.source.SourceFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FactoryDefaultDefinition : Function2<Scope, ParametersHolder, SourceFactory.Source> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): SourceFactory.Source {
        return SourceFactory.create()
    }
}
