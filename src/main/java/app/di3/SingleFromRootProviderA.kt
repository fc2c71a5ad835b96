/*
 * Serves requests for ResourceCache, aliased here as MediaSource, from the MediaStoreSource
 * definition. This compiles only because MediaStoreSource is a subtype of ResourceCache.
 */
package app.di3

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.draft2.ResourceCache as MediaSource
import app.draft2.MediaStoreSource

internal object SingleFromRootProviderA : Function2<Scope, ParametersHolder, MediaSource> {
    // Exposes the MediaStoreSource singleton under this type.
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): MediaSource = scope.get(MediaStoreSource::class, null, null)
}
