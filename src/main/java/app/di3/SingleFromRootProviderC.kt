package app.di3

import app.media3.MediaRepository
import qp.p_2
import app.draft2.MediaStoreSource

/**
 * Shares the MediaStoreSource entry with the MediaSource and LatestMediaUriSource bindings.
 */
internal object SingleFromRootProviderC : p_2<iu.a_2, fu.a_2, MediaRepository> {
    // Exposes the MediaStoreSource singleton under this type.
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): MediaRepository = scope.c(MediaStoreSource::class, null, null)
}
