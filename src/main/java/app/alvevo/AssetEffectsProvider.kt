/*
 * Builds ArEffect lists from the LUT and mask assets bundled under bnb-resources, doing the asset
 * listing and file work on the injected IO dispatcher. For each asset, a location is derived under
 * a directory from ArEffectsResourceManager, ArEffectsAssetsManager supplies that asset's key, and
 * store links the two before the effect is built.
 */
package app.alvevo

import android.content.Context
import android.net.Uri
import app.alvevo.manager.ArEffectsAssetsManager
import app.alvevo.manager.ArEffectsResourceManager
import app.util.getDrawableId
import app.util.getResourceUri
import com.fenriro.sdk.alvevo.data.source.model.ArEffect
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

class AssetEffectsProvider(
    private val context: Context,
    private val arEffectsResourceManager: ArEffectsResourceManager,
    private val arEffectsAssetsManager: ArEffectsAssetsManager,
    private val ioDispatcher: CoroutineDispatcher,
) {

    /**
     * Each entry in the luts asset folder becomes one effect, and a null listing gives an empty
     * list. The id is the hashCode of the name without extension, so files that differ only in
     * extension get the same id.
     */
    suspend fun loadLutsEffects(): List<ArEffect> {
        return withContext<List<ArEffect>>(ioDispatcher) {
            context.assets.list("bnb-resources/luts")?.map { assetPath ->
                val name = File(assetPath).nameWithoutExtension
                // The icon location is the LUT directory's absolute path with the asset's file
                // name appended, for example <luts dir>/warm.png.
                val iconUri = Uri.parse(arEffectsResourceManager.getLutsDirectory().absolutePath).buildUpon()
                    .appendPath(assetPath).build()
                // Lowercased with the default locale because Android resource names are lowercase,
                // so the drawable lookup can match.
                val displayNameLocale = name.lowercase(Locale.getDefault())

                // Preview comes from a bundled drawable named after the lut, if there is one
                val drawableId = context.getDrawableId(displayNameLocale)
                // With no matching drawable this stays null, and the preview field below is then
                // empty.
                val drawableIconUri = drawableId?.let { context.getResourceUri(it) }

                val zipKey = arEffectsAssetsManager.getLutKey(assetPath)
                // The location is stored against the LUT's key once for each LUT, before its
                // ArEffect is built.
                arEffectsResourceManager.store(iconUri, zipKey)

                ArEffect(
                    name.hashCode(),
                    name,
                    iconUri.toString(),
                    drawableIconUri?.toString().orEmpty(),
                    null,
                    true,
                    1000,
                )
            } ?: emptyList()
        }
    }

    /**
     * Lists bnb-resources/effects and keeps one entry per distinct name. Each mask's location is
     * the masks directory plus that name, and the mask's preview is expected at preview.png inside
     * it.
     */
    suspend fun loadMaskEffects(): List<ArEffect> {
        return withContext<List<ArEffect>>(ioDispatcher) {
            // Each folder under bnb-resources/effects is one mask, named after it.
            context.assets.list("bnb-resources/effects")?.map { it.substringBefore('/') }?.distinct()?.map { name ->
                val iconUri =
                    Uri.parse(arEffectsResourceManager.getMasksDirectory().absolutePath).buildUpon().appendPath(name)
                        .build()
                // For a mask named beauty, this gives <masks dir>/beauty/preview.png.
                val resourceUri = iconUri.buildUpon().appendPath("preview.png").build()

                // iconUri was parsed from a plain absolute path, so its string form is that path,
                // and this creates the mask's folder on disk.
                File(iconUri.toString()).mkdirs()

                val zipKey = arEffectsAssetsManager.getMaskKey(name)
                arEffectsResourceManager.store(iconUri, zipKey)

                ArEffect(
                    name.hashCode(),
                    name,
                    iconUri.toString(),
                    resourceUri.toString(),
                    null,
                    true,
                    1001,
                )
            } ?: emptyList()
        }
    }
}
