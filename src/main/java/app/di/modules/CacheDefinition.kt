/*
 * Koin definition that ignores its scope and parameters and builds a new CaptionGrouper on each
 * call, exposed through the shared INSTANCE.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.captions3.CaptionGrouper

internal class CacheDefinition private constructor() : Function2<Scope, ParametersHolder, CaptionGrouper> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): CaptionGrouper {
        return CaptionGrouper()
    }

    companion object {
        val INSTANCE = CacheDefinition()
    }
}
