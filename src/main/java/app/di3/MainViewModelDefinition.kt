/*
 * Creates the AutoCutViewModel with the Android Application first and ten further dependencies,
 * each resolved from the Koin scope by the type at its position; androidApplication() fails unless
 * Koin was started with an Application.
 */
package app.di3

import autocut2.AutoCutViewModel
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MainViewModelDefinition : Function2<Scope, ParametersHolder, AutoCutViewModel> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AutoCutViewModel =
        AutoCutViewModel(
            scope.androidApplication(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
        )
}
