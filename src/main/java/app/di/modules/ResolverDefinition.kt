/*
 * Koin definition that binds ExternalDraftInterceptor to DefaultExternalDraftInterceptor, created
 * with no arguments and no scope lookups; using a different interceptor for that type means
 * changing the class returned here.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.draft.DefaultExternalDraftInterceptor
import app.draft.ExternalDraftInterceptor

internal class ResolverDefinition private constructor() : Function2<Scope, ParametersHolder, ExternalDraftInterceptor> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): ExternalDraftInterceptor {
        return DefaultExternalDraftInterceptor()
    }

    companion object {
        val INSTANCE = ResolverDefinition()
    }
}
