package app.di3

import app.giphy.GiphyProvider
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

internal object NetworkedDefinition : Function2<Scope, ParametersHolder, GiphyProvider> {
    /**
     * The first argument needs the networkAvailabilityInterceptor qualifier; the second is
     * resolved by type alone; the catalogue's address is the giphyBaseUrl setting.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): GiphyProvider =
        GiphyProvider(
            scope.get(named("networkAvailabilityInterceptor")),
            scope.get(),
            scope.get(named("giphyBaseUrl")),
        )
}
