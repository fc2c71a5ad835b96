/*
 * Routes MediaRepository requests to the MediaStoreSource definition. Together with the two
 * sibling providers, this makes one MediaStoreSource definition back three interface types.
 */
package app.di3

import app.media3.MediaRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.draft2.MediaStoreSource

internal object SingleFromRootProviderC : Function2<Scope, ParametersHolder, MediaRepository> {
    // Exposes the MediaStoreSource singleton under this type.
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): MediaRepository = scope.get(MediaStoreSource::class, null, null)
}
