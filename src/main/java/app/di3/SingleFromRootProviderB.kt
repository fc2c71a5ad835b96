package app.di3

import qp.p_2
import app.draft2.LatestMediaUriSource
import app.draft2.MediaStoreSource

/**
 * Shares the MediaStoreSource entry with the MediaSource and MediaRepository bindings.
 */
internal object SingleFromRootProviderB : p_2<iu.a_2, fu.a_2, LatestMediaUriSource> {
    // Exposes the MediaStoreSource singleton under this type.
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): LatestMediaUriSource = scope.c(MediaStoreSource::class, null, null)
}
