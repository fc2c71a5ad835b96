/*
 * Supplies the IndexPicker binding with a StringColorGenerator, which takes no constructor
 * arguments, so the scope is left untouched.
 */
package app.di3

import app.editor3.IndexPicker
import app.editor3.StringColorGenerator
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PlainDefinition : Function2<Scope, ParametersHolder, IndexPicker> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): IndexPicker {
        return StringColorGenerator()
    }
}
