/*
 * Provides the VideoPlayer binding as an ExoAudioPlayer constructed with the Android context,
 * which Koin must have been started with for this to resolve.
 */
package app.di3

import app.draft2.VideoPlayer
import app.json.ExoAudioPlayer
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object FactoryWrapperDefinition : Function2<Scope, ParametersHolder, VideoPlayer> {
    override fun invoke(scope: Scope, parameters: ParametersHolder): VideoPlayer {
        return ExoAudioPlayer(scope.androidContext())
    }
}
