package app.di.modules

import app.draft2.DraftManager
import app.draft2.StorageProvider

internal class MediaStoreAliasDefinition : Function2<iu.a_2, fu.a_2, StorageProvider> {
    override operator fun invoke(scope: iu.a_2, parameters: fu.a_2): StorageProvider {
        // Returns the DraftManager object itself as a StorageProvider. It must also implement that
        // interface, or the cast throws.
        return scope.c(DraftManager::class, null, null) as StorageProvider
    }

    companion object {
        val INSTANCE = MediaStoreAliasDefinition()
    }
}
