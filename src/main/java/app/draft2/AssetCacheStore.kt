/*
 * Pairs an AssetManager with a cache storage File; both are kept private to the class.
 */
package app.draft2

import android.content.res.AssetManager
import java.io.File

class AssetCacheStore(
    private val assetManager: AssetManager,
    private val cacheStorage: File
) {
    companion object
}
