package app.di.modules

import android.content.Context
import app.media.store.MediaObserver
import app.media.store.MediaStoreObserver
import app.draft2.SessionStorage

/**
 * Yields a MediaStoreObserver typed only as MediaObserver. Unlike most definitions here, the
 * constructor is public.
 */
internal class ConfigStoreDefinition : Function2<iu.a_2, fu.a_2, MediaObserver> {
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): MediaObserver {
        val context = scope.c(Context::class, null, null) as Context
        val config = scope.c(SessionStorage::class, null, null) as SessionStorage
        return MediaStoreObserver(context, config)
    }

    companion object {
        val INSTANCE = ConfigStoreDefinition()
    }
}
