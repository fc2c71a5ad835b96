/*
 * Provides the CaptionsLoader binding as a FenriroCaptionsLoader wrapping one dependency resolved
 * from the scope by its inferred constructor type.
 */
package app.di3

import app.captions3.CaptionsLoader
import app.captions3.FenriroCaptionsLoader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WrappedInterceptorDefinition : Function2<Scope, ParametersHolder, CaptionsLoader> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CaptionsLoader {
        return FenriroCaptionsLoader(scope.get())
    }
}
