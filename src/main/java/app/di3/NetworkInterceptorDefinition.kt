/*
 * Constructs the CaptionsService around the dependency registered under the
 * networkAvailabilityInterceptor qualifier, the same qualifier the GiphyProvider definition uses.
 */
package app.di3

import app.captions3.CaptionsService
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object NetworkInterceptorDefinition : Function2<Scope, ParametersHolder, CaptionsService> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CaptionsService =
        CaptionsService(scope.get(named("networkAvailabilityInterceptor")))
}
