/*
 * Answers StorageProvider requests with the scope's DraftManager binding cast to StorageProvider;
 * nothing new is built, and the cast throws if that object does not implement StorageProvider.
 */
package app.di.modules

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import app.draft2.DraftManager
import app.draft2.StorageProvider

internal class MediaStoreAliasDefinition : Function2<Scope, ParametersHolder, StorageProvider> {
    override operator fun invoke(scope: Scope, parameters: ParametersHolder): StorageProvider {
        return scope.get(DraftManager::class, null, null) as StorageProvider
    }

    companion object {
        val INSTANCE = MediaStoreAliasDefinition()
    }
}
