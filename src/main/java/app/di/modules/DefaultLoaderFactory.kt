/*
 * Returns a new NoOpRenderer as the EditorUtilityManager, which AppModule keeps as a single, so
 * one instance is shared.
 */
package app.di.modules

import app.effects2.EditorUtilityManager
import app.effects2.NoOpRenderer
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultLoaderFactory :
    (Scope, ParametersHolder) -> EditorUtilityManager {

    override fun invoke(scope: Scope, parameters: ParametersHolder): EditorUtilityManager = NoOpRenderer()
}
