/*
 * Obtains the DraftNameFormatter binding from the DraftNameFormatters.createFormatter() factory
 * call, which ignores both the Koin scope and the definition parameters.
 */
package app.di3

import app.editor3.DraftNameFormatter
import app.editor3.DraftNameFormatters
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FactoryStaticDefinition : Function2<Scope, ParametersHolder, DraftNameFormatter> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): DraftNameFormatter {
        return DraftNameFormatters.createFormatter()
    }
}
