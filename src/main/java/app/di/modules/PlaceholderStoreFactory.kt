/*
 * Returns a new DefaultPipProvider with no dependencies; that single is then handed to
 * SdkManagerHolder by ServiceFactory.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import pip.PipProvider
import pip.impl.DefaultPipProvider

internal object PlaceholderStoreFactory :
    (Scope, ParametersHolder) -> PipProvider {

    override fun invoke(scope: Scope, parameters: ParametersHolder): PipProvider = DefaultPipProvider()
}
