/*
 * Supplies a PopupFactory as a new DraftOptionsPopup; DefaultInstanceDefinition supplies the same
 * type with an UnsavedChangesPopup instead.
 */
package app.di3

import app.drafts.DraftOptionsPopup
import app.ui.PopupFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SimpleImplDefinition : Function2<Scope, ParametersHolder, PopupFactory> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): PopupFactory {
        return DraftOptionsPopup()
    }
}
