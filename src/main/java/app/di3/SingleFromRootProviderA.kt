package app.di3

import qp.p_2
import session.MediaSource
import app.draft2.MediaStoreSource

/**
 * MediaSource, LatestMediaUriSource and MediaRepository all return the MediaStoreSource entry.
 */
internal object SingleFromRootProviderA : p_2<iu.a_2, fu.a_2, MediaSource> {
    // Exposes the MediaStoreSource singleton under this type.
    override fun invoke(
        scope: iu.a_2,
        it: fu.a_2
    ): MediaSource = scope.c(MediaStoreSource::class, null, null)
}
