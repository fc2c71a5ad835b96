/*
 * Backs the AutoCutRepository binding with an AutoCutMusicHelper whose four constructor arguments
 * are each resolved from the Koin scope by their declared parameter types.
 */
package app.di3

import app.autocut.AutoCutRepository
import autocut.AutoCutMusicHelper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object QuadServiceDefinition : Function2<Scope, ParametersHolder, AutoCutRepository> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): AutoCutRepository =
        AutoCutMusicHelper(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
        )
}
