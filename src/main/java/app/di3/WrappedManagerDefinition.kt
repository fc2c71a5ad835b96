/*
 * Backs EditorHistory with an EffectEditorState constructed from one scope-resolved dependency
 * whose type the constructor parameter determines.
 */
package app.di3

import app.editor3.EditorHistory
import app.editor3.EffectEditorState
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object WrappedManagerDefinition : Function2<Scope, ParametersHolder, EditorHistory> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): EditorHistory =
        EffectEditorState(scope.get())
}
