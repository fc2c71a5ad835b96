/*
 * Returns the constant 500 as a Long whenever Koin invokes it, no matter what the scope or
 * parameters are.
 */
package app.di3

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultTimeoutProvider : Function2<Scope, ParametersHolder, Long> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): Long = 500L
}
