/*
 * Satisfies the ItemsProvider binding with a SystemTypefaceProvider that needs no dependencies, so
 * nothing is read from the scope.
 */
package app.di3

import app.editor4.ItemsProvider
import app.textoverlay.SystemTypefaceProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object EmptyStoreDefinition : Function2<Scope, ParametersHolder, ItemsProvider> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ItemsProvider {
        return SystemTypefaceProvider()
    }
}
