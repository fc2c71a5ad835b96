/*
 * Supplies the EditorSession binding as an EditorSessionHelper, pulling nearly every constructor
 * argument from the Koin scope by type inference, plus the Android context.
 */
package app.di3

import app.draft2.DraftManager
import app.effects.media.ImageLoader
import app.json.EditorSession
import app.json.EditorSessionHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope

internal object CompositeServiceDefinition : Function2<Scope, ParametersHolder, EditorSession> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): EditorSession {
        // Arguments are positional, so each scope.get() resolves whatever type the helper declares
        // at that position; only ImageLoader also receives the context as a definition parameter.
        return EditorSessionHelper(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get<ImageLoader> { parametersOf(scope.androidContext()) },
            scope.get(),
            scope.get(),
            // resolved on first use
            lazy { scope.get() },
            scope.get(),
            scope.androidContext(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get<DraftManager>(),
            scope.get(),
        )
    }
}
