/*
 * Returns a new DebouncedClickGuard on every call; AppModule binds it as a factory, so no two
 * callers share one.
 */
package app.di.modules

import app.effects.media.ClickGuard
import app.effects.media.DebouncedClickGuard
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultConfigFactory : (Scope, ParametersHolder) -> ClickGuard {

    override fun invoke(scope: Scope, parameters: ParametersHolder): ClickGuard = DebouncedClickGuard()
}
