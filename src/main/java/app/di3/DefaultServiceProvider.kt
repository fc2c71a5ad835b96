/*
 * Satisfies requests for DurationFormatter2 with a DurationFormatter from app.editor3, which each
 * invocation constructs with no arguments. Nothing is read from the scope.
 */
package app.di3

import app.editor3.DurationFormatter
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.draft2.DurationFormatter2

internal object DefaultServiceProvider : Function2<Scope, ParametersHolder, DurationFormatter2> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): DurationFormatter2 = DurationFormatter()
}
