/*
 * Creates a RecordSettingsBuilder from two dependencies that the Koin scope resolves by the types
 * of the builder's constructor parameters.
 */
package app.di3

import app.editor3.RecordSettingsBuilder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextManagerDefinition : Function2<Scope, ParametersHolder, RecordSettingsBuilder> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): RecordSettingsBuilder =
        RecordSettingsBuilder(scope.get(), scope.get())
}
