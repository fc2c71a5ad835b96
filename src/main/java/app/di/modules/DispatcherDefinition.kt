/*
 * Creates a CheckableThumbsHolder from the scope's MediaRepository and the CoroutineDispatcher
 * registered under the "ioDispatcher" qualifier.
 */
package app.di.modules

import app.camera.CheckableThumbsHolder
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import kotlinx.coroutines.CoroutineDispatcher
import app.media3.MediaRepository

internal object DispatcherDefinition : Function2<Scope, ParametersHolder, CheckableThumbsHolder> {

    override fun invoke(scope: Scope, params: ParametersHolder): CheckableThumbsHolder {
        // Koin matches the qualifier exactly, so the dispatcher lookup finds only a definition
        // registered under the name "ioDispatcher".
        return CheckableThumbsHolder(
            simpleMediaDataProvider = scope.get(MediaRepository::class),
            dispatcher = scope.get(CoroutineDispatcher::class, named("ioDispatcher")),
        )
    }
}
