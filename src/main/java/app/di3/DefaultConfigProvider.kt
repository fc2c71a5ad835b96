/*
 * Answers EditorConfig requests with a config built by the no-argument constructor, so its
 * defaults apply. The scope and parameters are unused.
 */
package app.di3

import app.json.EditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultConfigProvider : Function2<Scope, ParametersHolder, EditorConfig> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): EditorConfig = EditorConfig()
}
