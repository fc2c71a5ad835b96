package app.di.modules

import app.draft.DefaultExternalDraftInterceptor
import app.draft.ExternalDraftInterceptor

internal class ResolverDefinition private constructor() : Function2<iu.a_2, fu.a_2, ExternalDraftInterceptor> {
    /**
     * Ignores scope and parameters; each call returns a new DefaultExternalDraftInterceptor.
     */
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): ExternalDraftInterceptor {
        return DefaultExternalDraftInterceptor()
    }

    companion object {
        val INSTANCE = ResolverDefinition()
    }
}
