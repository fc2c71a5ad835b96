/*
 * Returns whatever the top-level create() function from app.editor4 yields as the ColorProvider
 * binding, ignoring scope and parameters.
 */
package app.di3

import app.editor4.ColorProvider
import app.editor4.create
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object StaticSingletonDefinition : Function2<Scope, ParametersHolder, ColorProvider> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ColorProvider {
        return create()
    }
}
