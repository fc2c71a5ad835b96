/*
 * Supplies the ExtensionMode binding as the constant ExtensionMode.NONE, ignoring both the scope
 * and the parameters.
 */
package app.di3

import app.editor3.ExtensionMode
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NoneValueDefinition : Function2<Scope, ParametersHolder, ExtensionMode> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ExtensionMode {
        return ExtensionMode.NONE
    }
}
