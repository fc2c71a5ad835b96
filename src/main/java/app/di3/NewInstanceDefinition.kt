/*
 * Binds LoadingScreen to a new LoadingScreenController on each call; no dependencies are drawn
 * from the scope or parameters.
 */
package app.di3

import loading.LoadingScreen
import loading.LoadingScreenController
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NewInstanceDefinition : Function2<Scope, ParametersHolder, LoadingScreen> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): LoadingScreen {
        return LoadingScreenController()
    }
}
