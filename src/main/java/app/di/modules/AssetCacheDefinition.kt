/*
 * Koin definition that builds an AssetCacheStore from the resolved Application's asset manager and
 * cache directory.
 */
package app.di.modules

import android.app.Application
import app.draft2.AssetCacheStore
import org.koin.core.definition.Definition

internal val AssetCacheDefinition: Definition<AssetCacheStore> = {
    val app = get<Application>()
    AssetCacheStore(
        app.assets,
        app.cacheDir
    )
}
