/*
 * Satisfies requests for DurationFormatter2 with the DurationFormatter from app.garnerex.device,
 * which needs nothing from the scope or the injected parameters.
 */
package app.di.modules

import app.garnerex.device.DurationFormatter
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.draft2.DurationFormatter2

object FileFactoryDefinition : Function2<Scope, ParametersHolder, DurationFormatter2> {
    override fun invoke(
        scope: Scope,
        params: ParametersHolder
    ): DurationFormatter2 {
        // A new DurationFormatter serves as the DurationFormatter2 for every request.
        return DurationFormatter()
    }

}
