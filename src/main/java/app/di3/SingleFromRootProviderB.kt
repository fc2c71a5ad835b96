/*
 * Serves LatestMediaUriSource requests from the MediaStoreSource definition, so both types resolve
 * to whatever object that definition yields. For this to compile, MediaStoreSource must implement
 * LatestMediaUriSource.
 */
package app.di3

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.draft2.LatestMediaUriSource
import app.draft2.MediaStoreSource

internal object SingleFromRootProviderB : Function2<Scope, ParametersHolder, LatestMediaUriSource> {
    // Exposes the MediaStoreSource singleton under this type.
    override fun invoke(
        scope: Scope,
        it: ParametersHolder
    ): LatestMediaUriSource = scope.get(MediaStoreSource::class, null, null)
}
