/*
 * Koin definition that answers MediaObserver requests with a concrete MediaStoreObserver built
 * from the scope's Context and ResourceCache. The local named config holds the ResourceCache, not
 * an editor configuration.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import android.content.Context
import app.media.store.MediaObserver
import app.media.store.MediaStoreObserver
import app.draft2.ResourceCache

internal class ConfigStoreDefinition : Function2<Scope, ParametersHolder, MediaObserver> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): MediaObserver {
        val context = scope.get(Context::class, null, null) as Context
        val config = scope.get(ResourceCache::class, null, null) as ResourceCache
        return MediaStoreObserver(context, config)
    }

    companion object {
        val INSTANCE = ConfigStoreDefinition()
    }
}
