/*
 * Binds PopupFactory to a new UnsavedChangesPopup on each call; the scope and any passed
 * parameters are ignored.
 */
package app.di3

import editor.UnsavedChangesPopup
import app.ui.PopupFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object DefaultInstanceDefinition : Function2<Scope, ParametersHolder, PopupFactory> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): PopupFactory {
        return UnsavedChangesPopup()
    }
}
