/*
 * Provides the FileLooper binding as a ContextAudioLooper built on the Android context, which Koin
 * must have been started with or the lookup fails.
 */
package app.di3

import app.editor3.ContextAudioLooper
import app.editor3.FileLooper
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ContextBoundDefinition : Function2<Scope, ParametersHolder, FileLooper> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): FileLooper {
        return ContextAudioLooper(scope.androidContext())
    }
}
