/*
 * Exposes EditorConfig.maxDurationMs as a standalone Long. The value is read from whatever
 * EditorConfig the scope resolves at the moment this provider runs.
 */
package app.di3

import app.json.EditorConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DurationProvider : Function2<Scope, ParametersHolder, Long> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): Long = scope.get<EditorConfig>(EditorConfig::class, null, null).maxDurationMs
}
