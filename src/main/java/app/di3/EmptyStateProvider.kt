/*
 * Answers ViewFactory requests with a new NoOpAdapterItem and takes nothing from the scope or the
 * parameters.
 */
package app.di3

import app.picker.ui.NoOpAdapterItem
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.draft2.ViewFactory

internal object EmptyStateProvider : Function2<Scope, ParametersHolder, ViewFactory> {
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): ViewFactory = NoOpAdapterItem()
}
